/*
 * Shows a floating-window panel that previews a list of still images as a looping animation, lets
 * the user change the frame delay, and encodes the frames into a GIF. attach must run before any
 * other call, because it creates the handler, the window and all view bindings that the later
 * steps use. showImages loads the images into the list widget, whose callbacks report load
 * progress back to the panel. Saving starts a GifCreateTask whose status listener shows a result
 * dialog or an error toast and then closes the window. onDestroy stops playback and frees the
 * bitmaps unless a task still needs them.
 */
package com.galnono.android.galnono.gif;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.FloatWndAnimator;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.gif.image.ImageListWidget;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskResult;
import com.galnono.android.task.TaskStatusListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import app.util2.DisplayItem;
import app.util2.FileTypes;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.AndroidUtils;
import app.util2.ToastUtils;
import app.util2.TypedMap;

import app.item.ExtraItem;
import app.item.FileItem2;

import app.monitor.ActionHandler;
import app.permission2.PermissionManager;
import app.backup.FileActions;
import file.filter.FileFilter;
import app.gif.GifCreateTask;
import app.model.WindowContent;
import app.view.ExitListener;

public class GifCreatorPanel extends LinearLayout implements WindowContent{

    /**
     * Holds the loaded frames; its getData() list is read by both the preview loop and the GIF
     * task.
     */
    private ImageListWidget imageListWidget;
    private Runnable frameRunnable;
    /**
     * Index of the frame on screen; the preview loop wraps it modulo the list size, and a list
     * click sets it directly.
     */
    private int currentFrame = 0;
    private View rootView;
    private View backButton;
    private View saveButton;
    private View contentView;
    private ImageView contentImage;
    private ImageView playIcon;
    private ProgressBar loadProgress;

    private TextView delayLabel;
    private ImageView speedDownButton;
    private ImageView speedUpButton;
    private FVMainUIService uiService = null;
    private FooFloatWndUI floatWnd;

    /**
     * Stays null until attach, so any callback or setPlaying call before attach would throw; the
     * no-argument constructor binds it to the looper of the thread that calls attach.
     */
    private Handler handler = null;
    /**
     * Delay between frames in milliseconds, used both for preview and as the GIF frame delay;
     * replaced by the stored preference in initSpeedControls.
     */
    private int intervalTime = 500;
    private List<PanelListener> listeners = new ArrayList<>();

    /**
     * Frame size reported by the list widget's onProgress callback and passed to GifCreateTask;
     * stays 0 until loading reports.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * Output path of the last finished task, read later by the dialog's click handlers.
     */
    private String savedPath = null;
    /**
     * Non-null only while encoding; it blocks a second save and keeps onDestroy from freeing
     * bitmaps the task may still read.
     */
    private GifCreateTask gifTask  = null;
    /**
     * Reacts only to the finished status; the UI work is posted to handler rather than done inside
     * the callback.
     */
    private TaskStatusListener taskListener  = new TaskStatusListener() {
        @Override
        public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
            // status 4: the task has finished
            if (newStatus == 4) {
                // Cleared first so a new save can start and onDestroy may release bitmaps again.
                gifTask = null;
                savedPath = ((GifCreateTask)task).getSourcePath();
                // If the panel is no longer on screen, only the bitmaps are freed and no dialog or
                // toast appears.
                if (!isShown()) {
                    releaseImageList();
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        contentView.setVisibility(GONE);
                        // Frames are freed once encoding has ended, before the user picks any
                        // follow-up action.
                        releaseImageList();
                        if (task.isSucceed()) {
                            // The dialog is built with the floating window's UI creator so it
                            // shows inside that window.
                            final MessageDialog dialog = new MessageDialog(FooApp.context, null,
                                    floatWnd.getUICreator());
                            dialog.setEnableOutsideDismiss(true);
                            dialog.setTitle(ResourceUtil.getString(R.string.action_hint));
                            dialog.setMessageText(ResourceUtil.getString(R.string.image_gif)+" "+ResourceUtil.getString(R.string.hint_save_to));
                            // The link text is the output path; clicking it opens that path as a
                            // file URL in the file plugin.
                            dialog.setUnderlinedExtLink(((GifCreateTask)task).getSourcePath(), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    TypedMap map = new TypedMap();
                                    map.putValue("url", PathUtils2.toFileUrl(savedPath));
                                    FooApp.WebWidgetHelper.openPlugin("file", map);
                                    dialog.dismiss();
                                    notifyListenersHidden();
                                }
                            });

                            dialog.setMiddleButton(R.string.action_share, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    notifyListenersHidden();
                                    ShareUtils.shareText(savedPath);
                                }
                            });

                            dialog.setDefaultNegativeButton();
                            dialog.setPositiveButton(R.string.action_open_file, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    FileActions.openFile(savedPath);
                                    dialog.dismiss();
                                    notifyListenersHidden();
                                }
                            });

                            // Any way of dismissing the dialog, including outside taps, also
                            // closes the panel.
                            dialog.setDismissListener(new DismissListener2() {
                                @Override
                                public void onDismiss() {
                                    close();
                                }
                            });

                            dialog.show();
                        }else {
                            // Uses the task's own error message when it has a result, otherwise
                            // the generic failure text.
                            TaskResult result = task.getTaskResult();
                            String msg = ResourceUtil.getString(R.string.task_fail);
                            if (result != null) {
                                msg = BaseTask.getErrorMessage(result);
                            }
                            ToastUtils.show(msg, Toast.LENGTH_LONG);
                            close();
                        }
                    }

                });
            }
        }
    };

    public GifCreatorPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Advances before drawing, so with 3 frames and currentFrame at 2 it shows frame 0 next. A
        // frame with no bitmap keeps the previous image but still counts. When the list is empty
        // it does not repost, which ends the loop.
        frameRunnable = new Runnable() {
            @Override
            public void run() {
                List<DisplayItem> allList = imageListWidget.getData();
                if (allList != null && allList.size() > 0) {
                    currentFrame++;
                    currentFrame = currentFrame % allList.size();
                    DisplayItem item = allList.get(currentFrame);
                    if (item.bitmap != null) {
                        contentImage.setImageBitmap(item.bitmap);
                    }
                    handler.postDelayed(this, intervalTime);
                }
            }
        };

    }

    private void initImageList() {
        imageListWidget = (ImageListWidget) rootView.findViewById(R.id.image_list_widget);
        imageListWidget.setup(floatWnd.getUICreator(), true);
        // Accepts image files by path but rejects GIFs by title, so an existing GIF cannot become
        // a frame.
        imageListWidget.setImageFilter(new FileFilter() {
            @Override
            public boolean accept(ExtraItem item) {
                FileItem2 item2 = (FileItem2) item;
                return FileTypes.isImageFile(item2.getPath2()) && !FileTypes.isGifFile(item2.getTitle2());
            }
        });

        imageListWidget.setOnMultiImageWidgetCallback(new ImageListWidget.OnMultiImageCallback() {
            @Override
            public void onItemClick(int index, DisplayItem item) {
                // Selecting a frame works only while paused; playback then continues from the
                // frame after the chosen one.
                if (item != null && item.bitmap != null && !isPlaying()) {
                    currentFrame = index;
                    contentImage.setImageBitmap(item.bitmap);
                }
            }

            @Override
            public void onAddClick() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        GifCreatorPanel.this.close();
                    }
                });
            }

            @Override
            public void onProgress(int width, int height) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageHeight = height;
                        imageWidth = width;
                        final List<DisplayItem> allList = imageListWidget.getData();
                        if (allList != null && allList.size() > 0) {
                            contentImage.setImageBitmap(allList.get(0).bitmap);
                            playIcon.setVisibility(VISIBLE);
                        }
                        loadProgress.setVisibility(GONE);
                        setPlaying(false);
                    }
                });
            }

            @Override
            public void onStart() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadProgress.setVisibility(VISIBLE);
                        handler.removeCallbacks(frameRunnable);
                    }
                });
            }
        });
    }

    private void initContentViews() {
        contentImage = (ImageView) rootView.findViewById(R.id.content_image);
        contentImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the image pauses; tapping the play icon starts playback, with the first
                // frame change one interval later.
                setPlaying(false);
            }
        });

        loadProgress = (ProgressBar) rootView.findViewById(R.id.load_progress);
        playIcon = (ImageView) rootView.findViewById(R.id.play_icon);
        playIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setPlaying(true);
            }
        });
    }

    private void initSpeedControls() {
        // Restores the last chosen delay, 500 ms if none was stored.
        intervalTime = AppSettings2.getInstance().getIntPref("gif_interval_time", 500);
        delayLabel = (TextView) rootView.findViewById(R.id.delay_value);
        speedDownButton = (ImageView) rootView.findViewById(R.id.speed_down);
        speedDownButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps of 100 ms; from a multiple of 100 the value stops at 100 at the low end
                // and at 2000 at the high end.
                if (intervalTime > 100) {
                    intervalTime -= 100;
                    updateDelayLabel();
                }
            }
        });

        speedUpButton = (ImageView) rootView.findViewById(R.id.speed_up);
        speedUpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (intervalTime < 2000) {
                    intervalTime += 100;
                    updateDelayLabel();
                }
            }
        });

        // Shows the starting value; this also writes it back to the preference.
        updateDelayLabel();
    }

    private void initTitleButtons() {
        backButton = rootView.findViewById(R.id.title_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        saveButton = rootView.findViewById(R.id.title_save);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                saveGif();
            }
        });
    }

    /**
     * Playback state is not stored separately: a hidden play icon means playing. showImages hides
     * the icon while loading, so this reports true until onProgress runs.
     */
    private boolean isPlaying() {
        return playIcon.getVisibility() != VISIBLE;
    }

    /**
     * Synchronized like addListener so the list is not changed while it is iterated.
     */
    private synchronized void notifyListenersHidden() {
        for (PanelListener listener : listeners) {
            listener.onHidden();
        }
    }

    /**
     * Starting only schedules frameRunnable after one interval; stopping removes every pending
     * post of it.
     */
    private void setPlaying(boolean playing) {
        if (playing) {
            playIcon.setVisibility(GONE);
            handler.postDelayed(frameRunnable, intervalTime);
        } else {
            playIcon.setVisibility(VISIBLE);
            handler.removeCallbacks(frameRunnable);
        }
    }

    private void releaseImageList() {
        if (imageListWidget != null) {
            imageListWidget.clearBitmaps();
        }
    }

    private void saveGif() {
        // A save in progress is reported by a toast instead of starting another task.
        if (gifTask != null) {
            ToastUtils.show(R.string.saving_file_msg, Toast.LENGTH_LONG);
            return;
        }

        // The task receives the current frame list, delay and size reported by loading; both stay
        // 0 if no onProgress has arrived.
        gifTask = new GifCreateTask(imageListWidget.getData(), intervalTime, imageWidth, imageHeight, floatWnd.getUICreator());
        gifTask.start();
        gifTask.addTaskStatusChangeListener(taskListener);
    }

    private void updateDelayLabel() {
        //display the time in seconds
        NumberFormat formatter = new DecimalFormat("0.0");
        // Milliseconds to seconds with one decimal, for example 500 becomes 0.5 and 1500 becomes
        // 1.5.
        String timeStr = formatter.format(intervalTime / 1000f);
        delayLabel.setText(ResourceUtil.getFormattedString(R.string.time_seconds, timeStr));
        // 保存更新后的间隔时间
        AppSettings2.getInstance().setIntPref("gif_interval_time", intervalTime);
    }

    public interface PanelListener {
        void onHidden();
        void onDestroyed();
    }

    public void setOnExitListener(ExitListener handler){
    }

    @Override
    public void onConfigurationChanged2(Configuration configuration, boolean b) {

    }

    public synchronized void addListener(PanelListener listener){
        listeners.add(listener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshLayout();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean handleBack() {
        // Returning false leaves the back key unconsumed by this panel.
        return false;
    }

    /**
     * Order matters: handler and rootView must exist before the init methods, and floatWnd before
     * initImageList, which needs its UI creator.
     */
    public void attach(FVMainUIService uiService){
        this.uiService = uiService;
        this.rootView = this;
        handler  = new Handler();
        this.floatWnd = (FooFloatWndUI) FooApp.floatWindowManager.createWindow(uiService);
        floatWnd.setOpenMinHelper(new FloatWndAnimator(floatWnd));
        this.setTag(StoragePaths.marker);
        contentView = rootView.findViewById(R.id.content_view);
        initTitleButtons();
        initContentViews();
        initSpeedControls();
        initImageList();
    }

    public void showImages(List images) {
        // Turns the permission manager off before the early return, so this happens even when the
        // window is already shown.
        PermissionManager.getInstance().setEnabled(false);
        // Returns without reloading if the floating window is already visible.
        if (floatWnd.isShown()) {
            return;
        }
        ActionHandler actionHandler = FooApp.actionHandler;
        if(actionHandler != null){
            actionHandler.performAction(67);
        }

        floatWnd.setContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Shows a placeholder picture and hides the play icon until onProgress reports that the
        // frames are loaded.
        contentView.setVisibility(VISIBLE);
        playIcon.setVisibility(GONE);
        contentImage.setImageResource(R.drawable.ic_home_picture);
        imageListWidget.setData(images);
        refreshLayout();
        floatWnd.attachToWindow();
        floatWnd.show();
        // Any failure while stopping the remote service is printed and ignored, so the panel stays
        // open.
        try {
            if (uiService.getRemoteService() != null) {
                uiService.getRemoteService().onStop2();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshLayout(){

    }

    public void close() {
        // Only dismisses the window; releasing resources is left to onDestroy.
        floatWnd.dismiss();
    }

    @Override
    public void onDestroy() {
        // Listeners hear about destruction before playback stops and the frames are released.
        for (PanelListener listener : listeners) {
            listener.onDestroyed();
        }
        setPlaying(false);
        if (imageListWidget != null) {
            if (gifTask == null) { // only release the bitmaps when no gif task is running
                releaseImageList();
            }
            // Data is cleared and the widget released even while a task runs; the task keeps the
            // list it was given at save time.
            imageListWidget.setData(null);
            imageListWidget.release();
        }

        // Requests a garbage collection after releasing the frame bitmaps.
        AndroidUtils.forceGc();
    }
}
