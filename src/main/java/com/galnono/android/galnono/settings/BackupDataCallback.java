/*
 * Receives the storage-access answer for a backup tap. When arg1 is true, it posts a
 * BackupRunnable to the main handler, and otherwise nothing opens.
 */
package com.galnono.android.galnono.settings;

import android.view.View;

import callback.DataCallback;

import com.galnono.android.FooApp;

class BackupDataCallback implements DataCallback {
    final BackupClickListener clickListener;
    final View view;

    BackupDataCallback(BackupClickListener clickListener, View view) {
        this.clickListener = clickListener;
        this.view = view;
    }

    @Override
    public void onData(Object e, Object arg1) {
        boolean granted = (Boolean)arg1;
        if (granted)
            FooApp.mainHandler.post(new BackupRunnable(this));
    }
}
