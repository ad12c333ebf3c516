package com.galnono.android.galnono;

import com.galnono.android.FooApp;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import app.util2.AndroidUtils;

/**
 * Builds a send intent for the downloaded file and launches it on the main handler.
 */
class ShareStatusListener implements TaskStatusListener {
    final ShareTask this$2;
    final String val$filePath;

    ShareStatusListener(ShareTask shareTask, String filePath) {
        this.this$2 = shareTask;
        this.val$filePath = filePath;
    }

    @Override
    public void onTaskStatusChanged(BaseTask baseTask, int originalStatus, int newStatus) {
        // Only a change to status 4 on a successful task triggers sharing; everything else is
        // ignored.
        if (newStatus == 4 && baseTask.isSucceed()) {
            // The file path is the same one the download wrote to.
            FooApp.mainHandler.post(new StartShareRunnable(this, AndroidUtils.buildSendIntentWithType(FooApp.context, this.val$filePath, this.this$2.val$mime)));
        }
    }
}
