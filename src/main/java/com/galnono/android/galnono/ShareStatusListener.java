package com.galnono.android.galnono;

import com.galnono.android.FooApp;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import app.util2.AndroidUtils;

/**
 * Builds a send intent for the downloaded file and launches it on the main handler.
 */
class ShareStatusListener implements TaskStatusListener {
    final ShareTask shareTask;
    final String filePath;

    ShareStatusListener(ShareTask shareTask, String filePath) {
        this.shareTask = shareTask;
        this.filePath = filePath;
    }

    @Override
    public void onTaskStatusChanged(BaseTask baseTask, int originalStatus, int newStatus) {
        // Only a change to status 4 on a successful task triggers sharing; everything else is
        // ignored.
        if (newStatus == 4 && baseTask.isSucceed()) {
            // The file path is the same one the download wrote to.
            FooApp.mainHandler.post(new StartShareRunnable(this, AndroidUtils.buildSendIntentWithType(FooApp.context, this.filePath, this.shareTask.mime)));
        }
    }
}
