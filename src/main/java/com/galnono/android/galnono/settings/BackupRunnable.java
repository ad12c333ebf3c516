/*
 * Runs on the main handler after access is granted and opens the backup page through the
 * FooSetting held by the click listener that started the request, anchored to the tapped view.
 */
package com.galnono.android.galnono.settings;

import com.galnono.android.FooInternalUI;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.theme.ThemeLayoutInflater;

class BackupRunnable implements Runnable {
    final BackupDataCallback callback;

    BackupRunnable(BackupDataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        FooInternalUI ui = (FooSettingBackup)ThemeLayoutInflater.from(callback.clickListener.setting.getContext()).inflate(R.layout.foo_setting_backup, null);
        ((FooSettingBackup)ui).initViews();
        callback.clickListener.setting.openSubSetting(ui, callback.view);
    }
}
