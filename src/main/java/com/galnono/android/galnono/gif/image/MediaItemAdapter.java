/*
 * Binds a raw list of DisplayItem objects to a grid in which each item cell shows a thumbnail and
 * one extra cell at the end acts as the add button. Tapping an item selects it and shows its
 * delete icon. Long-press dragging reorders items through SimpleItemTouchHelperCallback, and
 * deletes and moves are reported to DataChangeListener. Unless deferLoad is set, onBindViewHolder
 * starts thumbnail loading itself in one of three ways: a direct decode, ThumbnailLoader on a work
 * thread, or ImageLoader with ImageLoadListener. Those helpers write item.bitmap and then notify
 * the cell again by position.
 */
package com.galnono.android.galnono.gif.image;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.settings.FloatIconSettings;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import app.theme.ThemeLayoutInflater;
import app.util2.DisplayItem;
import app.util2.FileTypes;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ViewDimens;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import image.ImageLoader;

import java.util.Collections;
import java.util.List;

public class MediaItemAdapter extends RecyclerView.Adapter<MediaItemAdapter.ViewHolder> {
    protected Context context = null;
    private Handler handler = null;
    /**
     * Holds DisplayItem objects, with null standing for an empty list. The list is stored by
     * reference, so callers that add to the list they passed in change it here too.
     */
    protected List items = null;
    private RecyclerView recyclerView = null;
    /**
     * Each item is compared with this through equals during binding to choose the highlighted
     * background and decide whether the delete icon shows.
     */
    protected DisplayItem selectedItem;
    protected OnItemActionListener itemListener = null;
    protected DataChangeListener dataListener;
    /**
     * Read by ImageLoadListener: when true, loaded bitmaps are passed through makeRoundIcon. Set
     * through setShowAdd.
     */
    private boolean scaleThumbnail = true;
    private boolean dragEnabled = true;
    ItemTouchHelper.Callback touchCallback = new SimpleItemTouchHelperCallback();
    DisplayImageOptions thumbOptions;
    /**
     * When true, binding never starts a thumbnail load and only shows what item.bitmap already
     * holds.
     */
    private boolean deferLoad;

    /**
     * Built once, on first use: memory and disk caching, EXIF orientation applied, integer
     * subsampling and RGB_565, which uses two bytes per pixel and has no alpha.
     */
    private DisplayImageOptions getThumbOptions() {
        if (thumbOptions == null) {
            thumbOptions = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
        }
        return thumbOptions;
    }

    public MediaItemAdapter(Context context, RecyclerView recyclerView, boolean deferLoad) {
        this.context = context;
        this.deferLoad = deferLoad;
        // The no-argument Handler binds to the constructing thread's Looper, so the adapter must
        // be created on a thread that has one, such as the UI thread.
        this.handler = new Handler();
        this.recyclerView = recyclerView;

        // Attaching here turns on long-press drag as soon as the adapter exists.
        new ItemTouchHelper(touchCallback).attachToRecyclerView(this.recyclerView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public DisplayItem item;
        // true for the trailing "add" cell
        public boolean isAddItem = false;

        /**
         * Every holder made by onCreateViewHolder gets a null item; binding reads items by
         * position instead.
         */
        public ViewHolder(View itemView, DisplayItem item) {
            super(itemView);
            this.itemView = itemView;
            this.item = item;
        }
    }

    public interface DataChangeListener {
        void onDataChanged();
    }

    boolean isScaleThumbnail() {
        return scaleThumbnail;
    }

    RecyclerView getRecyclerView() {
        return recyclerView;
    }

    Bitmap decodeThumbnail(String path) {
        return decodeSampled(path);
    }

    /**
     * Decodes in two passes. The first reads only the bounds, so calcInSampleSize can pick a
     * sample size for a 40dp target. The second decodes at that size, and the result and path then
     * go to rotateByExif.
     */
    private Bitmap decodeSampled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = ImageUtils.calcInSampleSize(options, ViewDimens.dpToPx(40));
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        bitmap = ImageUtils.rotateByExif(bitmap, path);
        return bitmap;
    }

    /**
     * ItemTouchHelper asks isLongPressDragEnabled on each long press, so a change here applies to
     * the next drag.
     */
    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Swipe flags are returned, but isItemViewSwipeEnabled returns false, so only drags
            // happen.
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder srcHolder, @NonNull RecyclerView.ViewHolder targetHolder) {
            // The add cell cannot be dragged, and nothing can be dropped onto it, because its
            // position equals items.size().
            if (((ViewHolder) srcHolder).isAddItem) return false;
            int fromPosition = srcHolder.getAdapterPosition();
            int toPosition = targetHolder.getAdapterPosition();

            if (toPosition == items.size()) return false;

            // Adjacent swaps shift every item in between by one place. Example: moving 0 to 2
            // swaps 0 with 1, then 1 with 2, so [A,B,C] becomes [B,C,A].
            if (fromPosition < toPosition)
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            else
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            LogUtil.logError("test", "#########isLongPressDragEnabled");
            return dragEnabled;
        }

        @Override
        public void onMoved(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, int fromPos, @NonNull RecyclerView.ViewHolder target, int toPos, int x, int y) {
            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
            // Fires after each completed move step, so the listener sees each new order.
            if (dataListener != null)
                dataListener.onDataChanged();
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
        }
    }

    public List getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(@NonNull MediaItemAdapter.ViewHolder holder, int i) {
        ImageView iv1 = holder.itemView.findViewById(R.id.foo_picture_item_img);
        ImageView iv2 = holder.itemView.findViewById(R.id.delete);

        // Position items.size() is the trailing add cell; with a null list, position 0 is the only
        // cell and it is the add cell.
        if (items == null || i == items.size()) {
            holder.isAddItem = true;
            iv1.setBackgroundResource(R.drawable.rectangel_dash_bg);
            iv1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iv1.setImageResource(R.drawable.toolbar_new);
            iv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onAddClick();
                    }
                }
            });

            iv2.setVisibility(View.GONE);
        } else {
            holder.isAddItem = false;
            iv1.setScaleType(ImageView.ScaleType.FIT_CENTER);
            DisplayItem item = (DisplayItem) items.get(i);
            iv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, because earlier moves or removals can
                    // shift it away from i.
                    int pos = holder.getAdapterPosition();
                    selectedItem = item;
                    // Rebinds every cell so the previous selection loses its highlight and its
                    // delete icon.
                    notifyDataSetChanged();
                    if (itemListener != null) {
                        itemListener.onItemClick(pos, item);
                    }
                }
            });

            iv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The index is taken before removal because notifyItemRemoved needs the
                        // old position; remove(Object) drops the first item equal to this one.
                        int idx = items.indexOf(item);
                        items.remove(item);
                        notifyItemRemoved(idx);
                        if (dataListener != null)
                            dataListener.onDataChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            boolean selected = false;
            if (item.equals(selectedItem)) {
                selected = true;
            }


            // A bitmap that is already present is shown at once; otherwise a loading background
            // and a placeholder icon stay until a loader fills item.bitmap and notifies the cell
            // again.
            if (item.bitmap != null) {
                iv1.setImageBitmap(item.bitmap);
                if (selected) {
                    iv1.setBackgroundResource(R.drawable.gif_select_bg);
                } else {
                    iv1.setBackgroundResource(R.drawable.gif_bg);
                }
            } else {
                if (selected) {
                    iv1.setBackgroundResource(R.drawable.gif_select_loading_bg);
                } else {
                    iv1.setBackgroundResource(R.drawable.gif_loading_bg);
                }
                iv1.setImageResource(R.drawable.ic_home_picture);

                // with deferLoad the thumbnails are filled in elsewhere
                if (!deferLoad) {
                    // Files under SLIDE_DIR are decoded right here, without sampling. PNGs are
                    // decoded on FooApp.workHandler. Everything else goes through
                    // ImageLoader at 40dp.
                    if (item.file.getIdentifier().startsWith(FloatIconSettings.SLIDE_DIR)) {
                        item.bitmap = BitmapFactory.decodeFile(item.file.getIdentifier());
                        iv1.setImageBitmap(item.bitmap);
                        if (selected) {
                            iv1.setBackgroundResource(R.drawable.gif_select_bg);
                        } else {
                            iv1.setBackgroundResource(R.drawable.gif_bg);
                        }
                    } else if (FileTypes.isPngFile(item.file.getIdentifier())) {
                        // Decoding and rounding happen on the work thread, and the cell refresh is
                        // posted back to the main thread.
                        FooApp.workHandler.post(new ThumbnailLoader(this, item));
                    } else {
                        // Requests a 40dp square using the path from getPathOrDefault, with the
                        // identifier as the default; ImageLoadListener stores the result and
                        // refreshes the cell.
                        ImageLoader.loadImageSized(item.file.getPathOrDefault(item.file.getIdentifier()), new ImageSize(ViewDimens.dpToPx(40), ViewDimens.dpToPx(40)),
                                getThumbOptions(),
                                new ImageLoadListener(MediaItemAdapter.this, item));
                    }
                }
            }

            if (selected) {
                if (item.bitmap != null)
                    iv1.setBackgroundResource(R.drawable.gif_select_bg);
                // The delete icon shows only on the selected item and only while more than one
                // item remains, so the last item cannot be removed from the grid.
                if (items.size() > 1) {
                    iv2.setVisibility(View.VISIBLE);
                } else {
                    iv2.setVisibility(View.GONE);
                }
            } else {
                iv2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebinds every cell under the new configuration.
     */
    public void onConfigChanged(Configuration newConfig) {
        notifyDataSetChanged();
    }

    @Override
    public MediaItemAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated without a parent, so the layout parameters on gif_item's root are not applied
        // against the grid.
        FrameLayout v = (FrameLayout) ThemeLayoutInflater.from(context).inflate(R.layout.gif_item,null);
        return new MediaItemAdapter.ViewHolder(v, null);
    }

    /**
     * Lets outside code fire DataChangeListener after changing the list directly.
     */
    public void notifyDataChanged() {
        if (dataListener != null)
            dataListener.onDataChanged();
    }

    /**
     * Sets scaleThumbnail, which decides whether ImageLoadListener rounds the loaded bitmaps.
     */
    public void setShowAdd(boolean showAdd) {
        this.scaleThumbnail = showAdd;
    }

    @Override
    public int getItemCount() {
        // One cell more than the item count, for the add cell; for example, 3 items give 4 cells.
        if (items == null) return 1;
        return items.size() + 1;
    }

    public void setItems(List items) {
        // A null or empty list clears the field; either way the adapter is notified.
        if (items == null || items.size() == 0) {
            this.items = null;
            notifyDataSetChanged();
        } else {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    public interface OnItemActionListener {
        void onAddClick();

        void onItemClick(int i, DisplayItem item);
    }

    public void setItemListener(OnItemActionListener listener) {
        this.itemListener = listener;
    }

    public void setDataListener(DataChangeListener dataListener) {
        this.dataListener = dataListener;
    }

}
