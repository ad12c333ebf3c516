package com.galnono.android.galnono;

import com.galnono.android.FooApp;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import app.util2.AndroidUtils;

/**
 * Builds a send intent for the downloaded file and launches it on the main handler.
 */
class GalnoNoMainUI$MainUiCallback$ShareTask$StatusListener implements TaskStatusListener {
    final GalnoNoMainUI$MainUiCallback$ShareTask this$2;
    final String val$filePath;

    GalnoNoMainUI$MainUiCallback$ShareTask$StatusListener(GalnoNoMainUI$MainUiCallback$ShareTask galnoNoMainUI$MainUiCallback$ShareTask, String str) {
        this.this$2 = galnoNoMainUI$MainUiCallback$ShareTask;
        this.val$filePath = str;
    }

    @Override
    public void onTaskStatusChanged(BaseTask baseTask, int i, int i2) {
        // Only a change to status 4 on a successful task triggers sharing; everything else is
        // ignored.
        if (i2 == 4 && baseTask.isSucceed()) {
            // The file path is the same one the download wrote to.
            FooApp.mainHandler.post(new GalnoNoMainUI$MainUiCallback$ShareTask$StatusListener$StartShareRunnable(this, AndroidUtils.buildSendIntentWithType(FooApp.context, this.val$filePath, this.this$2.val$mime)));
        }
    }
}
