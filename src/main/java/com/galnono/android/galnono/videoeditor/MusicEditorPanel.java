/*
 * Runs a floating-window editor for a list of audio items. attachToService builds the window and
 * views once. open then shows the window and hands one list to both adapters, the vertical music
 * list and the four-column drag-sortable grid, so that list becomes their shared store. Edits in
 * either view (removal, reordering, range drags, added files) change that list in place, notify
 * the other adapter and reload the preview widget, which reports back durations and the item now
 * playing. Save passes the list to a MusicCreateTask whose completion listener closes the panel on
 * success, and exit asks about saving only when the modified flag is set.
 */
package com.galnono.android.galnono.videoeditor;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.DataCallback;

import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import com.galnono.android.galnono.FloatWndAnimator;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskResult;
import com.galnono.android.task.TaskStatusListener;
import com.galnono.android.ui.itemdecoration.SpaceItemDecoration;
import com.galnono.android.widget.FVVideoWidget;

import java.util.List;

import app.videoeditor.adapter.ClipEditAdapter;
import app.videoeditor.adapter.MusicCreateTask;
import app.videoeditor.adapter.TrackEditListener;

import app.item.FileItem2;

import app.view.ExitListener;

import app.media.MediaInfo2;
import app.media.MediaMetadataReader;

import app.permission2.PermissionManager;

import app.util2.MediaItem;
import app.util2.LogUtil;
import app.util2.DisplayItem;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.AndroidUtils;
import app.util2.ViewDimens;

import app.model.DialogHost;
import app.model.FloatWindowManager;
import app.model.WindowContent;

/**
 * The child views must already be in place before attachToService runs, because the init helpers
 * look them up with findViewById on this panel. attachToService must run before open, which uses
 * the window, adapters and preview it creates.
 */
public class MusicEditorPanel extends FrameLayout implements WindowContent {
    private FVMainUIService uiService = null;
    private Context context;

    private boolean initialized;
    /**
     * Set by the exit dialog: true when the user chose to save on exit, false when the panel
     * closes without saving.
     */
    public boolean saveOnExit = false;

    /**
     * Non-null only while an export runs. It blocks a second export and makes handleBack refuse to
     * exit until the task listener clears it.
     */
    private MusicCreateTask exportTask = null;

    private View progressView;

    protected RecyclerView musicList;
    protected RecyclerView editList;

    private TextView filenameText;
    private View addButton;
    private ImageView saveButton;
    private View editTitleLayout;

    /**
     * Holds the list passed to open. Both adapters and their callbacks hold this same reference,
     * so positions agree across the two views.
     */
    private List items;

    private ClipEditAdapter adapterCallback;
    private VideoItemBinder editAdapterCallback;
    protected SimpleRecyclerViewAdapter musicAdapter;
    protected SimpleRecyclerViewAdapter editAdapter;

    /**
     * Built in open and run when the preview reports status 2, to copy measured durations into the
     * items.
     */
    private Runnable durationRunnable = null;

    private DialogHost chooser = null;

    /**
     * Set by any removal, move, range edit or addition and cleared only by open. confirmExit reads
     * it to decide whether to show the save dialog.
     */
    private boolean modified = false;

    /**
     * Registered on the export task. It drops the task reference before the isShown check, so a
     * new export can start even if the panel was hidden meanwhile, and it posts the UI reaction to
     * the main handler.
     */
    private TaskStatusListener taskStatusListener = new TaskStatusListener() {
        @Override
        public void onTaskStatusChanged(BaseTask task, int status, int status1) {
            // status 4: task finished
            if (status1 == 4) {
                exportTask = null;
                if (!isShown()) {
                    return;
                }
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (task.isSucceed()) {
                            closePanel();
                        } else {
                            TaskResult result = task.getTaskResult();
                            String msg = null;
                            // On failure a toast appears only when a result exists, its code is
                            // not 1 and an error message can be built from it. Otherwise the
                            // failure shows nothing.
                            if (result != null && result.code != 1) {
                                msg = BaseTask.getErrorMessage(result);
                            }
                            if (msg != null) {
                                ToastUtils.show(msg, Toast.LENGTH_LONG);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Debounced reload for range edits: each range event removes this runnable and re-posts it 100
     * ms out. A drag firing events every 20 ms therefore reloads the preview once, 100 ms after
     * the last event. It redraws only the grid row of selectedItem and marks the edit as modified;
     * exceptions are printed and swallowed.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                previewWidget.reloadVideos(false);
                editAdapter.notifyItemChanged(items.indexOf(selectedItem));
                modified = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Holds the item whose range changed last; refreshRunnable reads it to find the grid row to
     * redraw.
     */
    private DisplayItem selectedItem = null;

    /**
     * Listener for the vertical music list. It handles selection, removal and range edits, and
     * ignores lock, zoom and move events.
     */
    private TrackEditListener listListener = new TrackEditListener() {
        @Override
        public void onItemSelected(DisplayItem item) {
            if (previewWidget.isPlaying()) {
                previewWidget.pausePlayback();
            }
        }

        @Override
        public void onItemClick(DisplayItem item) {
            // Removing through musicAdapter deletes from the shared list and notifies the music
            // list. The grid shares that list, so it only needs the same index notified. An index
            // of -1 means the item was absent, and the grid is left alone.
            int index = musicAdapter.removeItem(item);
            if (index >= 0) {
                editAdapter.notifyItemRemoved(index);
            }

            previewWidget.reloadVideos(false);
            // Once the list has changed, any playback of this item in the list stops and the title
            // recounts the items.
            adapterCallback.stopPlayingItem(item);
            updateTitle();
            modified = true;
        }

        @Override
        public void onItemRemoved(DisplayItem item) {
            musicAdapter.refreshItem(item);
            editAdapter.refreshItem(item);
        }

        @Override
        public void onRangeChanged(DisplayItem item, long left, boolean fromMin) {
            // Both range callbacks use this same scheduling; see refreshRunnable.
            FooApp.mainHandler.removeCallbacks(refreshRunnable);
            FooApp.mainHandler.postDelayed(refreshRunnable, 100);
            selectedItem = item;
        }

        @Override
        public void onRangeDragged(DisplayItem item, long offset, boolean fromMin) {
            FooApp.mainHandler.removeCallbacks(refreshRunnable);
            FooApp.mainHandler.postDelayed(refreshRunnable, 100);
            selectedItem = item;
        }

        @Override
        public void onLockChanged(boolean right) {

        }

        @Override
        public void onZoomChanged(float ratio) {

        }

        @Override
        public void onMove(int from, int to) {

        }
    };

    /**
     * Listener for the grid. Only click, removal and move do work; range events from the grid are
     * ignored.
     */
    private TrackEditListener editListener = new TrackEditListener() {
        @Override
        public void onItemSelected(DisplayItem item) {

        }

        @Override
        public void onItemClick(DisplayItem item) {
            // Mirrors the music-list removal: the grid adapter deletes from the shared list and
            // the music list is told the index.
            int index = editAdapter.removeItem(item);
            if (index >= 0) {
                musicAdapter.notifyItemRemoved(index);
            }

            previewWidget.reloadVideos(false);
            adapterCallback.stopPlayingItem(item);
            updateTitle();
            modified = true;
        }

        @Override
        public void onItemRemoved(DisplayItem item) {
            musicAdapter.refreshItem(item);
            editAdapter.refreshItem(item);
            // Also scrolls the music list so the changed item, found by its index in the shared
            // list, comes into view.
            musicList.scrollToPosition(items.indexOf(item));
        }

        @Override
        public void onRangeChanged(DisplayItem item, long left, boolean fromMin) {

        }

        @Override
        public void onRangeDragged(DisplayItem item, long offset, boolean fromMin) {

        }

        @Override
        public void onLockChanged(boolean right) {

        }

        @Override
        public void onZoomChanged(float ratio) {

        }

        @Override
        public void onMove(int from, int to) {
            // By now the grid's touch callback has already swapped the shared list. The music list
            // therefore needs a full refresh rather than a single move, and the preview reloads in
            // the new order.
            musicAdapter.notifyDataSetChanged();
            musicList.scrollToPosition(to);
            previewWidget.reloadVideos(false);
        }
    };

    private MultiVideoPreviewWidget previewWidget;
    private FooFloatWndUI floatWindow;

    public MusicEditorPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs musicAdapter to exist, so initLists creates that adapter first. The items passed here
     * are still the field's value at that moment; open supplies the real list later through
     * setItems.
     */
    private ClipEditAdapter createAdapterCallback() {
        ClipEditAdapter adapter = new ClipEditAdapter(items, musicAdapter);
        adapter.setShowTitle(true);
        adapter.setShowThumbnail(true);
        adapter.setSelectable(true);
        adapter.setHandlesVisible(true);

        adapter.setPlaceholderResId(R.drawable.file_format_music);
        adapter.setListener(listListener);
        return adapter;
    }

    private void bindAddButton() {
        addButton = findViewById(R.id.base_menus_add_new);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser returns a list of FileItem2. A null result ends the callback with
                // nothing changed.
                chooser = FooApp.WebWidgetHelper.createMediaChooser(false, false, new DataCallback() {
                    @Override
                    public void onData(Object id, Object data) {
                        if (data == null) {
                            return;
                        }

                        List list = (List) data;
                        for (Object o : list) {
                            FileItem2 item2 = (FileItem2) o;
                            // Each picked file is wrapped and its metadata read, and both size and
                            // createTime are set to its duration, so a duration of 180000 gives
                            // 180000 for both. addItem appends to the shared list but notifies
                            // only the music list.
                            DisplayItem item1 = new MediaItem(item2);

                            MediaInfo2 info = MediaMetadataReader.getInstance().readMetadata(item2);
                            item1.modifyTime = 0;
                            item1.size = item1.createTime = info.duration;
                            musicAdapter.addItem(item1);
                        }
                        // The grid shares the list but was not told about the appends, hence the
                        // full refresh. The preview then reloads and returns to the start.
                        editAdapter.notifyDataSetChanged();
                        previewWidget.reloadVideos(false);
                        previewWidget.seekTo(0);
                        updateTitle();
                        modified = true;
                    }
                }, FloatWindowManager.getUICreatorOf(v));

                chooser.show();
            }
        });
    }

    private void initPreview() {
        previewWidget = (MultiVideoPreviewWidget) findViewById(R.id.multi_video_widget);
        previewWidget.initViews();
        // The preview runs with video disabled and its controller always shown. Its status and
        // source callbacks are posted to the main handler before they touch the adapters.
        previewWidget.setVideoEnabled(false);
        previewWidget.setClickToPause(false);
        previewWidget.setForceShowController(true);
        previewWidget.setRangeAsDuration(true);
        previewWidget.setControllerBackgroundResource(R.drawable.cb_content_bg);
        previewWidget.setOnStatusChangedListener(new FVVideoWidget.StatusChangedListener() {
            @Override
            public void onStatusChanged(int before, final int status) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // status 2 runs the pending duration update, status 3 stops item playback
                        if (status == 2) {
                            if (durationRunnable != null) {
                                durationRunnable.run();
                            }
                        } else if (status == 3) {
                            if (adapterCallback != null) {
                                adapterCallback.stopPlaying();
                            }
                        }
                    }
                });
            }
        });
        // When the preview moves on to another item, both views redraw that item's row.
        previewWidget.setOnMediaItemStartPlayListener(new MultiVideoPreviewPlayer.OnSourceChangeListener() {
            @Override
            public void onSourceChange(final DisplayItem item) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (item != null) {
                            LogUtil.logError("MusicEditorPanel", "onStartPlay " + item.file.getIdentifier());
                            musicAdapter.refreshItem(item);
                            editAdapter.refreshItem(item);
                        }
                    }
                });
            }
        });
    }

    /**
     * The music list is vertical with 4 dp spacing. The grid has 4 columns with 12 dp spacing and
     * gets drag reordering from the edit adapter's touch callback.
     */
    private void initLists() {
        musicList = (RecyclerView) findViewById(R.id.music_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        musicList.setLayoutManager(linearLayoutManager);
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(ViewDimens.dpToPx(4));
        musicList.addItemDecoration(itemDecoration);

        editList = (RecyclerView) findViewById(R.id.edit_list);
        // The LinearLayoutManager variable can be reused here because GridLayoutManager extends
        // it.
        linearLayoutManager = new GridLayoutManager(getContext(), 4);
        editList.setLayoutManager(linearLayoutManager);
        itemDecoration = new SpaceItemDecoration(ViewDimens.dpToPx(12));
        editList.addItemDecoration(itemDecoration);

        musicAdapter = new SimpleRecyclerViewAdapter(context);
        adapterCallback = createAdapterCallback();
        musicAdapter.setCallback(adapterCallback);
        musicList.setAdapter(musicAdapter);

        editAdapter = new SimpleRecyclerViewAdapter(context);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(editAdapter.getTouchCallback());
        itemTouchHelper.attachToRecyclerView(editList);
        // The grid's binder reports clicks, removals and finished moves to editListener.
        editAdapterCallback = new VideoItemBinder(items, editAdapter);
        editAdapter.setCallback(editAdapterCallback);
        editAdapterCallback.setListener(editListener);
        editList.setAdapter(editAdapter);
    }

    private void initTitleBar() {
        editTitleLayout = (LinearLayout) findViewById(R.id.music_editor_edit_title);
        saveButton = (ImageView) editTitleLayout.findViewById(R.id.music_editor_title_save);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSave();
            }
        });
        editTitleLayout.findViewById(R.id.music_editor_title_edit_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        filenameText = (TextView) findViewById(R.id.music_editor_title_filename);
    }

    private void startExport() {
        // A second save while one is running only shows a toast. A null or empty list starts
        // nothing.
        if (exportTask != null) {
            ToastUtils.show(R.string.saving_file_msg, Toast.LENGTH_LONG);
            return;
        }
        List list = items;
        if (list == null || list.size() == 0) {
            return;
        }

        // The task reads the music adapter's list, which is the shared list. Playback pauses once
        // the task has started.
        exportTask = new MusicCreateTask(floatWindow.getUICreator(), musicAdapter.getItems(), MusicCreateTask.buildOutputName());
        exportTask.start();
        exportTask.addTaskStatusChangeListener(taskStatusListener);

        if (previewWidget.isPlaying()) {
            previewWidget.pausePlayback();
        }
    }

    /**
     * The title shows the item's name only when exactly one item is loaded, and a generic edit
     * label otherwise. Three items give the label with save enabled; zero items give the label
     * with save disabled.
     */
    private void updateTitle() {
        String filename = ResourceUtil.getString(R.string.action_edit);
        AndroidUtils.setImageEnabled(saveButton, true);
        if (items.size() == 1) {
            filename = ((DisplayItem) items.get(0)).name;
        } else if (items.size() == 0) {
            AndroidUtils.setImageEnabled(saveButton, false);
        }
        filenameText.setText(filename);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onConfigurationChanged2(Configuration newConfig, boolean changed) {

    }

    @Override
    public boolean handleBack() {
        // While an export runs, back is not handled and nothing closes. Otherwise the result is
        // confirmExit's: true when the dialog is shown, false when the panel closed at once.
        if (exportTask != null) {
            return false;
        }
        return confirmExit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        FooApp.WebWidgetHelper.onDestroy();
    }

    public void closePanel() {
        // Clears the background music and releases the preview before stopping list playback and
        // dismissing the window.
        previewWidget.setBackgroundMusic(null);
        previewWidget.release();

        if (adapterCallback != null) {
            adapterCallback.stopPlaying();
        }

        floatWindow.dismiss();
    }

    public void requestSave() {
        startExport();
    }

    public boolean confirmExit() {
        if (modified) {
            final MessageDialog dlg = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.action_save),
                    ResourceUtil.getString(R.string.txt_save_msg), FloatWindowManager.getUICreatorOf(this));
            // Outside taps cannot dismiss the dialog, so one of the two buttons must decide. Yes
            // starts an export whose success listener closes the panel; no closes it without
            // saving.
            dlg.setEnableOutsideDismiss(false);
            dlg.setPositiveButton(R.string.button_yes, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    saveOnExit = true;
                    requestSave();
                }
            });
            dlg.setNegativeButton(R.string.button_no, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    saveOnExit = false;
                    closePanel();
                }
            });
            dlg.show();
            return true;
        }

        // With nothing unsaved, the panel closes directly and false is returned.
        saveOnExit = false;
        closePanel();
        return false;
    }

    public boolean destroyed = false;

    public void attachToService(final FVMainUIService service) {
        // Guarded so that repeated calls keep the first service and views. The service also serves
        // as the Context for the views built later.
        if (initialized) {
            return;
        }
        initialized = true;
        uiService = service;
        context = service;

        floatWindow = (FooFloatWndUI) FooApp.floatWindowManager.createWindow(service);
        floatWindow.setOpenMinHelper(new FloatWndAnimator(floatWindow));
        setTag(StoragePaths.marker);

        // All four helpers must finish before open, which relies on the title views, preview and
        // adapters they set up.
        initTitleBar();
        initPreview();
        bindAddButton();
        initLists();

        progressView = findViewById(R.id.progress);
    }

    public void setOnExitListener(ExitListener listener) {

    }

    public void open(List fileItems) {
        // The permission manager is disabled even when the window is already shown and the call
        // returns early.
        PermissionManager.getInstance().setEnabled(false);
        // A second open while the window is showing is ignored, and the current list is kept.
        if (floatWindow.isShown()) {
            return;
        }

        floatWindow.setContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        floatWindow.attachToWindow();
        floatWindow.show();
        // modified is reset here, so edits from an earlier session do not trigger the save dialog.
        modified = false;

        try {
            uiService.updateRemoteIcon();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both adapters receive this same list reference. From here on, every add, remove and swap
        // through either adapter changes fileItems itself.
        items = fileItems;
        musicAdapter.setItems(fileItems);
        editAdapter.setItems(fileItems);
        updateTitle();
        // Copies each measured duration into the item at the same index. It expects the durations
        // list to be no longer than the item list.
        durationRunnable = new Runnable() {
            @Override
            public void run() {
                List<Integer> durations = previewWidget.getListOrgDuration();
                if (durations != null) {
                    boolean changed = false;
                    for (int i = 0; i < durations.size(); i++) {
                        DisplayItem item = (DisplayItem) items.get(i);
                        item.size = durations.get(i);
                        // A createTime of 0 is filled from the duration. For example, durations
                        // [3000, 5000] with createTimes 0 and 5000 set the sizes to 3000 and 5000,
                        // set the first createTime to 3000 and force full refreshes.
                        if (item.createTime == 0) {
                            item.createTime = item.size;
                            changed = true;
                        }
                    }
                    if (changed) {
                        musicAdapter.notifyDataSetChanged();
                        editAdapter.notifyDataSetChanged();
                    } else {
                        // When no createTime was filled, refreshItem(null) only hands null to each
                        // callback's onItemSelected. Null is normally not in the list, so no row
                        // is notified.
                        musicAdapter.refreshItem(null);
                        editAdapter.refreshItem(null);
                    }
                }
            }
        };
        // durationRunnable is assigned before the preview loads, so a status-2 report from this
        // load finds it in place.
        previewWidget.setVideo(fileItems);
        FooApp.WebWidgetHelper.setTheme(1);
    }
}
