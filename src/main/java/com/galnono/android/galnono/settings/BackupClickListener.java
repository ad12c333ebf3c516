/*
 * Opens the backup settings page when its row is tapped. On scoped-storage devices without full
 * storage access, it first asks for SD card access and leaves the opening to a BackupDataCallback.
 */
package com.galnono.android.galnono.settings;

import app.util2.AndroidVersion;
import android.view.View;

import com.galnono.android.FooInternalUI;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.document.DocumentRWUtil;
import app.theme.ThemeLayoutInflater;
import app.util2.PathUtils2;

class BackupClickListener implements View.OnClickListener {
    final FooSetting setting;

    BackupClickListener(FooSetting fooSetting) {
        this.setting = fooSetting;
    }

    @Override
    public void onClick(View v) {
        // The access request happens only when both checks fail. Older storage models go straight
        // to the page.
        if (AndroidVersion.isScopedStorage()) {
            if (!DocumentRWUtil.hasFullStorageAccess()) {
                DocumentRWUtil.checkSdcardAccess(new BackupDataCallback(this, v));
                return;
            }
        }

        // These are the same inflate, init and open steps that BackupRunnable runs later once
        // access is granted.
        FooInternalUI ui = (FooSettingBackup)ThemeLayoutInflater.from(setting.getContext()).inflate(R.layout.foo_setting_backup, null);
        ((FooSettingBackup)ui).initViews();
        setting.openSubSetting(ui, v);
    }
}
