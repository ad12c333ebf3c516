package com.galnono.android.galnono;

import android.content.Intent;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.backup.FileActions;
import app.util2.ResourceUtil;

/**
 * Builds a share intent for the outer task's path and restricts it to the outer task's package
 * name.
 */
class ShareIntentTask implements Runnable {
    final OpenPathTask openPathTask;

    ShareIntentTask(OpenPathTask openPathTask) {
        this.openPathTask = openPathTask;
    }

    @Override
    public void run() {
        Intent createShareIntent = FileActions.createShareIntent(this.openPathTask.paths, true);
        // A null intent means nothing is launched.
        if (createShareIntent != null) {
            createShareIntent.setPackage(this.openPathTask.path);
            FooApp.WebWidgetHelper.startShare(createShareIntent, false, ResourceUtil.getString(R.string.action_share_via), null, false, null, null);
        }
    }
}
