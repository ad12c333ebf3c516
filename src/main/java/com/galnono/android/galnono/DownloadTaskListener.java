/*
 * Watches the copy task's status and hands the task to DownloadCompleteRunnable on the picker
 * activity's UI thread, passing along the shared result list and destination path.
 */
package com.galnono.android.galnono;

import com.galnono.android.task.TaskStatusListener;
import com.galnono.android.task.BaseTask;

import java.util.List;

class DownloadTaskListener implements TaskStatusListener {

        final List items;
        final String destPath;

        final PickerDismissListener dismissListener;
        DownloadTaskListener(PickerDismissListener l, List items, String dest) {
            dismissListener = l;
            this.items = items;
            this.destPath = dest;
        }

        @Override
        public void onTaskStatusChanged(BaseTask arg0, int oldS, int newS) {
            // Only a change to status 4 is acted on and any other new status is ignored, so the
            // toasts and finish run through runOnUiThread.
            if (newS == 4) {
                dismissListener.activity.runOnUiThread(new DownloadCompleteRunnable(this, arg0));
            }
        }
    }
