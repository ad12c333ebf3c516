package com.galnono.android.galnono;

import android.content.Intent;
import android.view.View;

import app.util2.AndroidUtils;

import com.galnono.android.dialog.MessageDialog;

/**
 * Positive-button handler of the notification permission dialog.
 */
class NotificationSettingsClickListener implements View.OnClickListener {
    final NotificationPermissionDialog dialog;
    final MessageDialog messageDialog;

    NotificationSettingsClickListener(NotificationPermissionDialog dialog, MessageDialog m) {
        this.dialog = dialog;
        this.messageDialog = m;
    }

    @Override
    public void onClick(View v) {
        // The dialog is closed first, then the system notification listener settings screen is
        // opened from the service.
        this.messageDialog.dismiss();
        AndroidUtils.startActivitySafe(this.dialog.mainUiStub.mainService, new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
    }
}
