package com.galnono.android.galnono;

import android.content.Intent;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.ResourceUtil;

/**
 * Launches the prepared send intent through the main UI callback, titled with the share-via
 * string.
 */
class StartShareRunnable implements Runnable {
    final ShareStatusListener shareStatusListener;
    final Intent i;

    StartShareRunnable(ShareStatusListener shareStatusListener, Intent intent) {
        this.shareStatusListener = shareStatusListener;
        this.i = intent;
    }

    @Override
    public void run() {
        // Runs on FooApp.mainHandler, posted by the status listener after a successful download.
        this.shareStatusListener.shareTask.mainUiCallback.sendIntent(this.i, false, ResourceUtil.getString(R.string.action_share_via), null);
    }
}
