package com.galnono.android.galnono;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.ResourceUtil;

/**
 * Asks the user to grant notification listener access. The two messages are joined with
 * StoragePaths.separator into one dialog body.
 */
class NotificationPermissionDialog implements Runnable {
    final MainUiStub mainUiStub;

    NotificationPermissionDialog(MainUiStub stub) {
        this.mainUiStub = stub;
    }

    @Override
    public void run() {
        String msg1 = ResourceUtil.getString(R.string.authorize_notification_permission);
        String msg2 = ResourceUtil.getString(R.string.remove_float_displaying_notification);
        MessageDialog messageDialog = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.action_hint), msg1 + StoragePaths.separator + msg2, null);
        messageDialog.setDefaultNegativeButton();
        // Only the positive button leads to the settings screen. The negative button is the
        // dialog's default one.
        messageDialog.setPositiveButton(R.string.action_authorize, new NotificationSettingsClickListener(this, messageDialog));
        messageDialog.show();
    }
}
