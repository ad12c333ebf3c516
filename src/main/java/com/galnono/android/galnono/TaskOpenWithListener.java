/*
 * Watches a task that prepares a file for opening and acts once its new status is 4. On success it
 * posts OpenWithRunnable, which uses this listener's path, MIME type, origin path and chooser
 * flag. Result code 1 shows a cancel toast. Any other failure shows the task's failed title, with
 * its error message when one exists.
 */
package com.galnono.android.galnono;

import android.text.TextUtils;
import android.widget.Toast;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import app.util2.ResourceUtil;
import app.util2.ToastUtils;

class TaskOpenWithListener implements TaskStatusListener {
    final MainUiCallback owner;
    final String path;
    final String mimeType;
    final String remoteOriginPath;
    final boolean forceChooser;

    TaskOpenWithListener(MainUiCallback mainUiCallback, String path, String mimeType, String remoteOriginPath, boolean forceChooser) {
        this.owner = mainUiCallback;
        this.path = path;
        this.mimeType = mimeType;
        this.remoteOriginPath = remoteOriginPath;
        this.forceChooser = forceChooser;
    }

    @Override // com.galnono.android.task.TaskStatusListener
    public void onTaskStatusChanged(BaseTask baseTask, int originalStatus, int newStatus) {
        if (newStatus == 4) {
            if (baseTask.isSucceed()) {
                // The open-with step is posted to the UI's handler rather than run here, so it
                // runs on that handler's thread.
                GalnoNoMainUI.handlerOf(this.owner.owner).post(new OpenWithRunnable(this));
            } else if (baseTask.getTaskResult().code == 1) {
                ToastUtils.show(ResourceUtil.getString(R.string.task_cancel), Toast.LENGTH_LONG);
            } else {
                String errorMessage = BaseTask.getErrorMessage(baseTask.getTaskResult());
                if (!TextUtils.isEmpty(errorMessage)) {
                    ToastUtils.show(baseTask.getFailedTitle() + " : " + errorMessage, Toast.LENGTH_LONG);
                } else {
                    ToastUtils.show(baseTask.getFailedTitle(), Toast.LENGTH_LONG);
                }
            }
        }
    }
}
