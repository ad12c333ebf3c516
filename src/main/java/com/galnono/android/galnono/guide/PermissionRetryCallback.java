package com.galnono.android.galnono.guide;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.accessibility.PermissionUtils;
import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;
import app.util2.ResourceUtil;

import java.util.HashMap;

/**
 * Repeats the runtime request until everything is granted or the user exits. A permanent denial
 * sends the user to app settings, since the system dialog will not appear again.
 */
class PermissionRetryCallback extends PermissionCallback {
    final String[] permissions;
    final PermissionRequestActivity activity;

    PermissionRetryCallback(PermissionRequestActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onResult(HashMap result) {
        if (!PermissionManager.getInstance().isAllGranted()) {
            if (isPermanentlyDenied(permissions)) {
                PermissionUtils.openAppSettings(activity, activity.getPackageName());
                activity.finish();
            } else {
                MessageDialog confirmDialog = new MessageDialog(activity, ResourceUtil.getString(R.string.action_hint),
                        ResourceUtil.getString(R.string.perms_float_window_exit_hint), FooApp.uiCreator);
                confirmDialog.setPositiveButton(ResourceUtil.getString(R.string.button_continue), view -> {
                    confirmDialog.dismiss();
                    // Registers itself again, so every new denial comes back here.
                    PermissionManager.getInstance().requestPermissions(activity, permissions, PermissionRetryCallback.this);
                });

                confirmDialog.setNegativeButton(R.string.button_exit, view -> {
                    confirmDialog.dismiss();
                    activity.finish();
                });

                confirmDialog.show();
            }
        }
    }
}
