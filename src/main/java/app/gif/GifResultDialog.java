/*
 * Previews a folder of frame files whose names, minus extension, are numeric timestamps, and lets
 * the user turn a chosen time range into a GIF. The crop view picks a time range, and
 * updateStartEndIndex maps it to inclusive file indices. reloadRunnable then restarts the
 * GifImageLoader, whose callback fills loadedItems while playRunnable on the handler reads it, so
 * every access to that list locks it. The positive button builds a GifPlayTask with per-frame
 * delays, and saveTaskListener reports the result. Frame files are released on cancel, on dismiss
 * with no task running, or when the task finishes.
 */
package app.gif;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.FooUiCreator;
import com.galnono.android.galnono.videoeditor.VideoEditorClipItemView;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskResult;
import com.galnono.android.task.TaskStatusListener;
import com.galnono.android.widget.imgwidget.FVImageWidget;
import com.galnono.android.widget.imgwidget.LargeZoomImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.backup.FileActions;
import app.item.FileItem2;
import app.item.RemoteException2;
import app.media3.ScreenSize;
import app.theme.ThemeLayoutInflater;
import app.util2.DisplayItem;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.RootShell;
import app.util2.ShareUtils;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.videoeditor.adapter.TrackEditListener;
import screenrecord.GifRecordingThread;
import sort.NaturalComparator;

public class GifResultDialog {
    /**
     * Upper bound on decoded frames kept in loadedItems; it is static, so initCacheSize in any
     * instance overwrites it for all.
     */
    private static int cacheSize = 10; // default cache size
    private View rootView;
    private LargeZoomImageView contentImage;
    private VideoEditorClipItemView cropView;
    private ProgressBar loadProgress;
    private StandardDialog dialog;
    private GifImageLoader imageLoader;
    /**
     * Decoded frames appended by the loader callback and consumed by playRunnable; guarded by its
     * own monitor and set to null by releaseResources.
     */
    private LinkedList loadedItems;
    private List imageFiles;
    /**
     * startIndex and endIndex are inclusive positions in imageFiles for the selected range.
     */
    private int startIndex;
    private int endIndex;
    private ImageView playIcon;
    private FooUiCreator uiContext;
    private int frameDelay = 100;
    private DisplayItem folderItem;
    /**
     * loadIndex is the next file to queue for decoding; playIndex is the next frame to show when
     * the whole range fits in the cache.
     */
    private int loadIndex = 0;
    private int playIndex = 0;
    private Handler handler;
    /**
     * Set when a loader starts, so the first decoded frame is drawn once even while paused.
     */
    private boolean firstFramePending = true;
    /**
     * Non-null while a GIF is being written; the dismiss listener uses it to defer releasing the
     * frame files.
     */
    private GifPlayTask playTask = null;
    private String gifPath;

    /**
     * Order matters: initFolderItem sets folderItem and the index range that initCropView binds
     * to, and initImageLoader needs cacheSize and the range.
     */
    public GifResultDialog(String path, FooUiCreator uiContext) throws RemoteException2 {
        gifPath = path;
        this.uiContext = uiContext;
        handler = new Handler();
        initFolderItem(path);
        initView();
        initDialog();
        initCacheSize();
        initImageLoader();
    }

    /**
     * Each frame's delay is the next frame's timestamp minus its own; the last frame gets
     * 1000/fps. Example: fps 10 and timestamps 0, 120, 250 give delays 120, 130 and 100.
     */
    private GifPlayTask buildPlayTask() {
        List list = new ArrayList();
        int fps = AppSettings2.getInstance().getVideoToGifFps();
        int delayTime = 1000 / fps;

        for (int i = startIndex; i <= endIndex; i++) {
            FileItem2 fileItem = (FileItem2) imageFiles.get(i);
            GifImageItem convertItem = new GifImageItem(fileItem);
            convertItem.index = delayTime;
            convertItem.bitmap = findBitmap(fileItem);
            if (i != endIndex) {
                long preTime = parseTimestamp((FileItem2) imageFiles.get(i + 1));
                convertItem.index = preTime - parseTimestamp(fileItem);
            }
            list.add(convertItem);
        }
        GifPlayTask task = new GifPlayTask(list, 0, 0, uiContext);
        task.addTaskStatusChangeListener(saveTaskListener);
        task.setRunning(false);
        return task;
    }

    /**
     * Matches by reference, not by path; returns null when the frame is not cached, and
     * GifPlayTask then decodes it from its file.
     */
    private Bitmap findBitmap(FileItem2 fileItem2) {
        synchronized (loadedItems) {
            Iterator it = loadedItems.iterator();
            while (it.hasNext()) {
                DisplayItem item = (DisplayItem) it.next();
                if (item.file == fileItem2) {
                    return item.bitmap;
                }
            }
            return null;
        }
    }

    /**
     * The title without its extension must parse as a long, or Long.parseLong throws
     * NumberFormatException.
     */
    private long parseTimestamp(FileItem2 file) {
        String name = PathUtils2.stripExtension(file.getTitle2());
        return Long.parseLong(name);
    }


    /**
     * Larger screens get fewer cached frames, from 8 at the largest pixel count down to 200 below
     * the smallest threshold.
     */
    private void initCacheSize() {
        ScreenSize screenSize = ScreenSize.currentSize();

        int dw = screenSize.width;
        int dh = screenSize.height;
        int totalPixels = dw * dh;

        if (totalPixels >= 2073600) {
            cacheSize = 8;
        } else if (totalPixels >= 777600) {
            cacheSize = 25;
        } else if (totalPixels >= 409920) {
            cacheSize = 100;
        } else {
            cacheSize = 200;
        }
    }

    /**
     * The timeline runs from 0 to the last frame's timestamp (folderItem.size), so crop times
     * compare directly with parsed file names.
     */
    private void initCropView() {
        cropView = rootView.findViewById(R.id.crop_view);
        cropView.bind(folderItem, folderItem.size);
        cropView.setStartTime(0);
        cropView.setEndTime(folderItem.size);
        cropView.setPreviewEnabled(false);
        cropView.setTitleVisible(false);
        cropView.setOnTimeChangeListener(new TrackEditListener() {
            @Override
            public void onRangeChanged(DisplayItem clipItem, long newTime, boolean totalDuration) {
                // Removing the pending reload before posting a new one makes rapid range edits
                // collapse into a single reload 100 ms after the last edit.
                if (totalDuration) {
                    setPlaying(false);
                    handler.removeCallbacks(reloadRunnable);
                    handler.postDelayed(reloadRunnable, 100);
                }
            }

            @Override
            public void onZoomChanged(float zoom) {
            }

            @Override
            public void onItemSelected(DisplayItem clipItem) {

            }

            @Override
            public void onItemRemoved(DisplayItem clipItem) {

            }

            @Override
            public void onLockChanged(boolean needLock) {

            }

            @Override
            public void onItemClick(DisplayItem clipItem) {
            }

            @Override
            public void onMove(int from, int to) {

            }

            @Override
            public void onRangeDragged(DisplayItem clipItem, long newTime, boolean disTotalDuration) {
                setPlaying(false);
                handler.removeCallbacks(reloadRunnable);
                handler.postDelayed(reloadRunnable, 100);
            }
        });
    }


    /**
     * Cancel releases the frames at once. A plain dismiss releases them only when no task is
     * writing the GIF, because the task may still decode frames from those files.
     */
    private void initDialog() {
        dialog = new StandardDialog(FooApp.context, ResourceUtil.getString(R.string.image_gif), uiContext);
        dialog.setBodyView(rootView);
        dialog.setNegativeButton(R.string.button_cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                releaseResources();
                dialog.dismiss();
            }
        });
        dialog.setDefaultNegativeButton();

        dialog.setDismissListener(new DismissListener2() {
            
            @Override
            public void onDismiss() {
                // Stops pending reloads, the loader and playback before deciding whether to
                // release; imageFiles is dropped here either way.
                handler.removeCallbacks(reloadRunnable);
                imageFiles = null;
                imageLoader.cancel();
                imageLoader = null;
                setPlaying(false);

                if (playTask == null) releaseResources();
            }
        });
        dialog.setPositiveButton(ResourceUtil.getString(R.string.new_gif), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // playTask is assigned before dismiss so the dismiss listener sees a running task
                // and skips releaseResources.
                playTask = buildPlayTask();
                playTask.start();
                dialog.dismiss();
            }
        });
    }

    /**
     * Acts only on the finish status; the release and the result dialog run through handler so
     * they happen on the handler's thread.
     */
    private TaskStatusListener saveTaskListener = new TaskStatusListener() {
        @Override
        public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
            if (newStatus == BaseTask.TASK_STATUS_FINISH) {
                // Captured before the post so the nested click listeners can use the output path.
                final String name = ((GifCreateTask) task).getSourcePath();

                playTask = null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        releaseResources();

                        // On failure, shows the task's error message when it has a result, or the
                        // generic failure text otherwise.
                        if (!task.isSucceed()) {
                            TaskResult result = task.getTaskResult();
                            String msg = ResourceUtil.getString(R.string.task_fail);
                            if (result != null) msg = BaseTask.getErrorMessage(result);
                            ToastUtils.show(msg, Toast.LENGTH_LONG);
                            RootShell.testShell();
                            return;
                        }
                        MessageDialog dialog = new MessageDialog(FooApp.context, null, FooApp.uiCreator);
                        dialog.setEnableOutsideDismiss(true);
                        dialog.setTitle(ResourceUtil.getString(R.string.action_hint));
                        dialog.setMessageText(ResourceUtil.getString(R.string.image_gif) + " " + ResourceUtil.getString(R.string.hint_save_to));
                        dialog.setUnderlinedExtLink(((GifCreateTask) task).getSourcePath(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TypedMap params = new TypedMap();
                                // Opens the folder containing the saved GIF, not the file itself.
                                params.putValue("url", PathUtils2.getParentPath(name));
                                FooApp.WebWidgetHelper.openPlugin("file", params);
                                dialog.dismiss();
                            }
                        });
                        dialog.setMiddleButton(R.string.action_share, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                ShareUtils.shareText(name);
                            }
                        });
                        dialog.setDefaultNegativeButton();
                        dialog.setPositiveButton(R.string.action_open_file, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FileActions.openFile(name);
                                dialog.dismiss();
                            }
                        });
                        dialog.setDismissListener(new DismissListener2() {
                            @Override
                            public void onDismiss() {
                                RootShell.testShell();
                            }
                        });
                        dialog.show();
                    }
                });
            }
        }
    };

    /**
     * Natural sorting orders the numeric names so that the last entry has the largest timestamp.
     * An empty folder only logs, leaving folderItem and imageFiles unset. Other exceptions are
     * printed and rethrown to the constructor.
     */
    private void initFolderItem(String path) throws RemoteException2 {
        try {
            FileItem2 item = FileItem2.create(path);
            List files = item.listAll();
            Collections.sort(files, new NaturalComparator(true));
            if (files.size() == 0) {
                LogUtil.logErrorForce("GifRecordResultDialog", "initFolderItem no image error");
                return;
            }

            FileItem2 lastItem = (FileItem2) files.get(files.size() - 1);

            folderItem = new DisplayItem(item);
            folderItem.modifyTime = 0;
            folderItem.createTime = parseTimestamp(lastItem);
            // The last timestamp serves as the clip length for the crop view.
            folderItem.size = folderItem.createTime;

            imageFiles = files;
            startIndex = 0;
            endIndex = files.size() - 1;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Recomputes the range and rewinds playback. The loader restarts only when the cache cannot
     * hold every file; otherwise all files were decoded at startup and playRunnable indexes them
     * by absolute position.
     */
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            updateStartEndIndex();
            playIndex = startIndex;
            if (cacheSize < imageFiles.size()) initImageLoader();
        }
    };

    /**
     * Cancels any previous loader, starts a fresh cache and first-frame flag, rewinds both indices
     * to startIndex, and queues the first batch.
     */
    private void initImageLoader() {
        if (imageLoader != null) imageLoader.cancel();

        imageLoader = new GifImageLoader(new GifImageLoader.LoadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError() {
                LogUtil.logErrorForce("GifRecordResultDialog", "Image loader error");
            }

            @Override
            public void onImageDecoded(DisplayItem imageItem) {
                // Reads the field into a local so a concurrent releaseResources, which nulls the
                // field, cannot cause a null dereference between the check and the lock.
                LinkedList items = loadedItems;
                if (items == null) return;
                synchronized (items) {
                    items.add(imageItem);
                }
                if (firstFramePending) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Rechecked on the handler thread because the dialog may have been
                                // released, or the frame already shown, after the post was queued.
                                if (firstFramePending && loadedItems != null) {
                                    setContentBitmap(((DisplayItem) loadedItems.get(0)).bitmap, true, true);
                                    firstFramePending = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public void onImageReady(DisplayItem imageItem) {
            }

            @Override
            public void onFinish(int width, int height) {
                LogUtil.logError("GifRecordResultDialog", "image loader finish " + width + ", " + height);
            }
        }, 1);

        imageLoader.setDirty(false);
        loadedItems = new LinkedList();
        firstFramePending = true;

        playIndex = loadIndex = startIndex;

        loadNextBatch();
    }

    /**
     * The layout is inflated before the content and crop views look up their children in rootView.
     */
    private void initView() {
        rootView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.gif_record_result_view, null);
        initContentView();
        initCropView();
    }

    /**
     * Tapping the image pauses and the play icon resumes; playback starts paused with the icon
     * visible.
     */
    private void initContentView() {
        contentImage = rootView.findViewById(R.id.content_image);
        contentImage.setOnClickListener(new FVImageWidget.PointClickListener() {
            @Override
            public void onPointClick(View view, float x, float y) {
                setPlaying(false);
            }
        });

        contentImage.setAttacherScaleType(ImageView.ScaleType.CENTER_INSIDE);
        loadProgress = rootView.findViewById(R.id.load_progress);
        playIcon = rootView.findViewById(R.id.play_icon);
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPlaying(true);
            }
        });
        setPlaying(false);
    }

    /**
     * Queues up to cacheSize minus cached frames, capped at the files left in the range. Example:
     * cacheSize 8, 3 cached, loadIndex 10, endIndex 12 gives 5, capped to 3 (files 10 to 12).
     * Nothing is queued once the cache holds as many frames as the range.
     */
    private void loadNextBatch() {
        if (loadedItems.size() < (endIndex - startIndex + 1)) {
            int batchSize = cacheSize - loadedItems.size();
            if (batchSize > 0 && loadIndex <= endIndex) {
                if (batchSize > (endIndex - loadIndex + 1)) {
                    batchSize = endIndex - loadIndex + 1;
                }
                List list = new ArrayList();
                for (int i = 0; i < batchSize; i++) {
                    try {
                        LogUtil.logError("GifRecordResultDialog", "############loadNextBatch LoadIndex " + loadIndex + ", mImageFileList size " + imageFiles.size());
                        FileItem2 fileItem2 = (FileItem2) imageFiles.get(loadIndex);
                        GifImageItem imageItem = new GifImageItem(fileItem2);
                        // duration carries the frame's timestamp, not a length; playRunnable
                        // subtracts neighbouring values to get delays.
                        imageItem.duration = parseTimestamp(fileItem2);
                        list.add(imageItem);
                        // loadIndex passes endIndex once the last frame is queued, which
                        // playRunnable uses as the signal to wrap.
                        loadIndex++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                imageLoader.load(list);
            } 
        }
    }

    /**
     * Showing the play icon doubles as the paused indicator; pausing removes pending frames.
     */
    private void setPlaying(boolean playing) {
        if (playing) {
            playIcon.setVisibility(View.GONE);
            handler.post(playRunnable);
        } else {
            playIcon.setVisibility(View.VISIBLE);
            handler.removeCallbacks(playRunnable);
        }
    }

    /**
     * Two modes. When the range fits in the cache, frames stay in loadedItems and playIndex
     * selects one. Otherwise, each frame is removed after it is shown, and the loader is refilled
     * to stream the range in a loop.
     */
    private Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            long duration = frameDelay;
            GifImageItem imageItem;
            // The whole selected range fits in the cache: loop over the cached frames
            if ((endIndex - startIndex + 1) <= cacheSize) {
                // Offset from the range start, except when every file fits, where the list was
                // loaded from file 0 and is indexed absolutely.
                int cacheIndex = playIndex - startIndex;
                if (cacheSize >= imageFiles.size()) {
                    cacheIndex = playIndex;
                }
                int loaded;
                synchronized (loadedItems) {
                    loaded = loadedItems.size();
                }
                // The frames needed are not decoded yet: retry after frameDelay.
                if ((playIndex < endIndex ? cacheIndex + 1 : cacheIndex) >= loaded) {
                    handler.postDelayed(playRunnable, frameDelay);
                    return;
                }
                imageItem = (GifImageItem) loadedItems.get(cacheIndex);
                applyFrame(imageItem.bitmap);

                if (playIndex < endIndex) {
                    GifImageItem next = (GifImageItem) loadedItems.get(cacheIndex + 1);
                    // Example: timestamps 1000 and 1120 show this frame for 120 ms; at the range
                    // end the default frameDelay is used and playback wraps.
                    duration = next.duration - imageItem.duration;
                    playIndex = playIndex + 1;
                } else {
                    playIndex = startIndex;
                }
                LogUtil.logError("GifRecordResultDialog", "Preview play " + imageItem.name + ", delay " + duration);
                handler.postDelayed(playRunnable, duration);
            } else {
                synchronized (loadedItems) {
                    // The head frame is removed, freeing a cache slot for loadNextBatch.
                    imageItem = loadedItems.isEmpty() ? null : (GifImageItem) loadedItems.remove(0);
                }
                if (imageItem == null) {
                    handler.postDelayed(playRunnable, frameDelay);
                    loadNextBatch();
                    return;
                }
                applyFrame(imageItem.bitmap);

                // Loading passed the end of the range, so it restarts at startIndex to keep
                // playback looping.
                if (loadIndex > endIndex) {
                    loadIndex = startIndex;
                    loadNextBatch();
                    LogUtil.logError("GifRecordResultDialog", "Preview play reset load index " + loadIndex + ", start " + startIndex);
                }

                GifImageItem next;
                synchronized (loadedItems) {
                    next = loadedItems.isEmpty() ? null : (GifImageItem) loadedItems.get(0);
                }
                if (next == null) {
                    handler.postDelayed(playRunnable, frameDelay);
                } else {
                    // After a wrap, the next head comes from the range start and has a smaller
                    // timestamp, so it is shown without delay.
                    if (next.duration > imageItem.duration) {
                        handler.postDelayed(playRunnable, next.duration - imageItem.duration);
                    } else {
                        handler.post(playRunnable);
                    }
                }
            }
        }
    };

    /**
     * Clears the cache under its lock before nulling it, drops the file list, and deletes the
     * recording's temp folder; delete errors are only printed.
     */
    private void releaseResources() {
        if (loadedItems != null) {
            synchronized (loadedItems) {
                loadedItems.clear();
                loadedItems = null;
            }
        }
        if (imageFiles != null) {
            imageFiles.clear();
            imageFiles = null;
        }
        try {
            GifRecordingThread.deleteTempDir();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyFrame(Bitmap bitmap) {
        // The layout is reset only for the first bitmap, before the view has an attacher, so later
        // frames keep the user's zoom.
        setContentBitmap(bitmap, !contentImage.hasAttacher(), false);
    }

    private void setContentBitmap(Bitmap bitmap, boolean resetLayout, boolean changeBitmap) {
        contentImage.setBitmap(bitmap, resetLayout, changeBitmap);
    }

    /**
     * s becomes the last frame at or before the start time, and e the first at or after the end
     * time. Example: timestamps 0, 100, 200, 300 with start 150 and end 220 give s=1, e=3. If
     * either is not found, the old range stays.
     */
    private void updateStartEndIndex() {
        long start = cropView.getStartTime();
        long end = cropView.getEndTime();

        int s = -1;
        int e = -1;
        for (int i = 0; i < imageFiles.size(); i++) {
            long ts = parseTimestamp((FileItem2) imageFiles.get(i));
            if (ts <= start) s = i;
            if (ts >= end) {
                e = i;
                break;
            }
        }
        if (s >= 0 && e >= 0) {
            startIndex = s;
            endIndex = e;

            LogUtil.logDebug("GifRecordResultDialog", "updateStartEndIndex " + s + ", " + e);
        }
    }

    public void dismiss3() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShown();
    }

    public void show() {
        dialog.show();
    }
}
