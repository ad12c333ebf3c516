/*
 * Hosts a four-column grid of image thumbnails that ends in an add cell, and appends the images
 * the user picks. setup must run after the layout holding R.id.image_list is inflated: it builds
 * the RecyclerView, the MediaItemAdapter and, in multi-select mode, a GifImageLoader. In
 * multi-select mode the adapter is told to defer loading, so thumbnails come from the
 * GifImageLoader. Its callbacks refresh the changed cells and forward start and progress to
 * OnMultiImageCallback. Picked files, setData and getData all work on the adapter's single item
 * list.
 */
package com.galnono.android.galnono.gif.image;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.galnono.fvvideoplayer.R;

import com.galnono.android.ui.itemdecoration.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.CheckboxInputDialog;
import app.gif.GifImageLoader;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.util2.DisplayItem;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.ViewDimens;
import file.filter.FileFilter;

public class ImageListWidget extends FrameLayout {
    protected RecyclerView recyclerView;
    protected MediaItemAdapter adapter;
    protected SpaceItemDecoration spaceDecoration;
    /**
     * Used only when multiSelect is true and created lazily; release cancels it and sets it to
     * null, and the next pick or setData creates a new one.
     */
    private GifImageLoader loader = null;
    private FileFilter imageFilter = null;
    protected TaskContext dataConfig;
    protected boolean multiSelect;
    /**
     * A value of zero or below means no limit; only the add dialog checks it, and setData does
     * not.
     */
    protected int imageCountLimit = -1;
    OnMultiImageCallback multiImageCallback;

    public interface OnMultiImageCallback {
        void onAddClick();
        void onItemClick(int position, DisplayItem item);
        void onStart();
        void onProgress(int success, int all);
    }

    public ImageListWidget(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private void initLoader() {
        loader = new GifImageLoader(new GifImageLoader.LoadCallback() {
            @Override
            public void onStart() {
                if (multiImageCallback != null) {
                    multiImageCallback.onStart();
                }
            }

            @Override
            public void onImageReady(DisplayItem item) {
                // View.post queues the refresh on the view's UI thread, where adapter
                // notifications must run. The item is looked up there by equals, because the list
                // may have changed since the event, and an item that is no longer present is
                // ignored.
                post(() -> {
                    int idx;
                    if (adapter != null) {
                        List list = adapter.getItems();
                        if (list != null && (idx = list.indexOf(item)) >= 0) {
                            adapter.notifyItemChanged(idx);
                        }
                    }
                });
            }

            @Override
            public void onImageDecoded(DisplayItem item) {
                // Same refresh as onImageReady, for the decoded stage.
                post(() -> {
                    int idx;
                    if (adapter != null) {
                        List list = adapter.getItems();
                        if (list != null && (idx = list.indexOf(item)) >= 0) {
                            adapter.notifyItemChanged(idx);
                        }
                    }

                });
            }

            @Override
            public void onFinish(int success, int all) {
                if (multiImageCallback != null) {
                    multiImageCallback.onProgress(success, all);
                }
            }

            @Override
            public void onError() {
                if (multiImageCallback != null) {
                    multiImageCallback.onAddClick();
                }
            }
        });

    }

    /**
     * Cancels pending loads and drops the thumbnail references; the adapter and its items stay,
     * and a later pick or setData creates a new loader.
     */
    public void release() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }

        clearBitmaps();
    }

    public void setup(TaskContext dataConfig, boolean multiSelect) {
        setup(dataConfig, multiSelect, true);
    }

    /**
     * Must be called after inflation and before setData, getData, setDriverWidth or scrollToTop,
     * because those use the recycler, adapter and decoration it creates.
     */
    public void setup(TaskContext dataConfig, boolean multiSelect, boolean scrollable) {
        this.dataConfig = dataConfig;
        this.multiSelect = multiSelect;
        setupRecycler(scrollable);
    }

    protected void setupPicker() {
        adapter.setItemListener(new MediaItemAdapter.OnItemActionListener() {
            @Override
            public void onAddClick() {
                // The filter is read when the add cell is tapped, so setImageFilter takes effect
                // on the next tap.
                CheckboxInputDialog dlg = new CheckboxInputDialog(getContext(), "pic://", false, FloatWindowManager.getUICreatorOf(ImageListWidget.this));
                dlg.setFilter(imageFilter);
                dlg.setTitle(ResourceUtil.getString(R.string.choose_picture));

                dlg.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<FileItem2> list = dlg.getItemList(true);
                        // If nothing is picked, the dialog simply closes.
                        if (list.size() > 0) {
                            List<DisplayItem> items = adapter.getItems();
                            // The adapter stores null when it has no items, so a fresh list is
                            // started; picked items are appended to the same list instance the
                            // adapter holds.
                            if (items == null) items = new ArrayList<>();
                            // Example: with a limit of 9 and 7 items shown, picking 3 gives 10 >
                            // 9, so a toast appears and the dialog stays open with nothing added;
                            // picking 2 gives 9, which passes.
                            if (imageCountLimit > 0 && list.size() + items.size() > imageCountLimit) {
                                ToastUtils.show(ResourceUtil.getString(R.string.capture_reach_limit) + " (" + imageCountLimit + ")", Toast.LENGTH_LONG);
                                return;
                            }
                            for (FileItem2 item : list) {
                                DisplayItem item2 = new DisplayItem(item);
                                items.add(item2);
                            }
                            adapter.setItems(items);
                            if (multiSelect) {
                                if (loader == null) initLoader();
                                // The whole list, existing items included, is handed to the
                                // loader.
                                loader.load(items);
                            }
                        }

                        dlg.dismiss();
                    }
                });

                dlg.show();
            }

            @Override
            public void onItemClick(int position, DisplayItem item) {
                if (multiImageCallback != null) {
                    multiImageCallback.onItemClick(position, item);
                }
            }
        });
    }

    /**
     * Returns the adapter's own list, or null when it has no items.
     */
    public List<DisplayItem> getData() {
        return adapter.getItems();
    }

    protected void setupRecycler(boolean scrollable) {
        recyclerView = findViewById(R.id.image_list);
        // When scrollable is false this returns false, which turns off vertical scrolling of the
        // grid.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this.getContext(), 4) {
            @Override
            public boolean canScrollVertically() {
                if (scrollable) {
                    return super.canScrollVertically();
                }
                return scrollable;
            }
        };
        recyclerView.setLayoutManager(mLayoutManager);
        // multiSelect becomes the adapter's deferLoad flag, so in multi-select mode the adapter
        // never starts loads itself and relies on the GifImageLoader callbacks.
        adapter = new MediaItemAdapter(getContext(), recyclerView, multiSelect);
        recyclerView.setAdapter(adapter);
        // Spacing starts at 12dp; setDriverWidth changes it later.
        spaceDecoration = new SpaceItemDecoration(ViewDimens.dpToPx(12));
        recyclerView.addItemDecoration(spaceDecoration);

        if (multiSelect) {
            initLoader();
        }

        // Must follow adapter creation, because setupPicker installs its listener on the adapter.
        setupPicker();
    }

    /**
     * Only clears the references held by the items; it neither recycles the bitmaps nor notifies
     * the adapter.
     */
    public void clearBitmaps() {
        if (adapter != null && adapter.getItems() != null) {
            List<DisplayItem> list = adapter.getItems();
            for (DisplayItem item : list) {
                if (item.bitmap != null) {
                    item.bitmap = null;
                }
            }
        }
    }

    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adapter != null)
            adapter.onConfigChanged(newConfig);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Replaces the list (an empty one ends up stored as null), hands it to the loader in
     * multi-select mode, then scrolls back to the first cell.
     */
    public void setData(List<DisplayItem> list) {
        adapter.setItems(list);
        if (multiSelect) {
            if (loader == null) {
                initLoader();
            }

            if (list != null)
            loader.load(list);

        }
        scrollToTop();
    }

    public void setDriverWidth(int width) {
        spaceDecoration.setSpacing(width);
    }

    public void setImageCountLimit(int limit) {
        imageCountLimit = limit;
    }

    public void setImageFilter(FileFilter f) {
        imageFilter = f;
    }

    /**
     * Has no effect before setup, because the adapter does not exist yet.
     */
    public void setOnDataChangeListener(MediaItemAdapter.DataChangeListener dataChangeListener) {
        if (adapter != null) {
            adapter.setDataListener(dataChangeListener);
        }
    }

    public void setOnMultiImageWidgetCallback(OnMultiImageCallback callback) {
        multiImageCallback = callback;
    }
}
