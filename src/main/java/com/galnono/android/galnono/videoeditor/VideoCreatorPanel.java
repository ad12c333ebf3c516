/*
 * A LinearLayout used as window content for a video creation panel. It holds a video list widget
 * and a multi-video preview widget, and passes configuration changes on to the preview. A task
 * status listener reacts when a task reaches status 4: it clears the list's bitmaps, then either
 * dismisses the floating window on success or shows an error toast. onDestroy tears down the
 * pending items, the preview and the list, then forces a garbage collection.
 */
package com.galnono.android.galnono.videoeditor;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.view.ExitListener;
import app.model.WindowContent;
import app.util2.AndroidUtils;
import app.util2.ToastUtils;
import app.videoedit.VideoCreateTask;

import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import com.galnono.android.widget.Destroyable;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskResult;
import com.galnono.android.task.TaskStatusListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VideoCreatorPanel extends LinearLayout implements WindowContent {

    private FVMainUIService uiService = null;


    private Handler handler = null;

    private VideoListWidget videoListWidget;
    private MultiVideoPreviewWidget previewWidget;

    /**
     * Raw list whose elements are cast to Destroyable in onDestroy, so any other element type
     * throws ClassCastException there.
     */
    private List pendingItems = new ArrayList();


    public VideoCreatorPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (previewWidget != null) {
            previewWidget.onConfigChanged(newConfig);
        }
    }
    private VideoCreateTask task = null;

    private TaskStatusListener taskListener = new TaskStatusListener() {
        @Override
        public void onTaskStatusChanged(BaseTask task, int old, int newS) {
            // Only a change into status 4 is acted on; every other status change is ignored.
            if (newS == 4) {
                // Clearing the field lets onDestroy clear the list bitmaps itself, since it skips
                // that while a task is still held.
                VideoCreatorPanel.this.task = null;
                // While the panel is on screen, the view and toast work is posted through the
                // handler; when hidden, only the bitmaps are cleared and nothing is dismissed or
                // shown.
                if (isShown()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            clearVideoList();
                            // Here task is the callback parameter captured by the Runnable, not
                            // the field that was just set to null, so the result is still
                            // readable.
                            if (task.isSucceed()) {
                                dismissPanel();
                            } else {
                                TaskResult res = task.getTaskResult();
                                String msg = null;
                                // A null result or a result code of 1 produces no message, and
                                // then no toast is shown.
                                if (res != null && res.code != 1) {
                                    msg = BaseTask.getErrorMessage(res);
                                }
                                if (msg != null) {
                                    ToastUtils.show(msg, Toast.LENGTH_LONG);
                                }
                            }
                        }
                    });
                } else {
                    clearVideoList();
                }
            }
        }
    };

    private void clearVideoList() {
        if (videoListWidget != null) {
            videoListWidget.clearBitmaps();
        }
    }



    private FooFloatWndUI floatWnd;

    public void dismissPanel() {
        floatWnd.dismiss();
    }

    @Override
    public void onDestroy() {

        // Each pending item is destroyed before the preview and list widgets.
        Iterator iterator = pendingItems.iterator();
        while (iterator.hasNext()) {
            ((Destroyable) iterator.next()).onDestroy();
        }

        if (previewWidget != null) {
            previewWidget.onDestroy();
        }

        if (videoListWidget != null) {
            // While a task is held, the bitmaps are left in place; the status 4 callback clears
            // them when the task finishes.
            if (task == null) {
                clearVideoList();
            }
            // The list's data is detached before release is called.
            videoListWidget.setData(null);
            videoListWidget.release();
        }

        AndroidUtils.forceGc();
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Returning false leaves the back press unconsumed.
     */
    @Override
    public boolean handleBack() {
        return false;
    }

    public void setOnExitListener(final ExitListener exitListener) {

    }

    @Override
    public void onConfigurationChanged2(Configuration newConfig, final boolean fromController) {
    }

    private int maxCount = 0;
}
