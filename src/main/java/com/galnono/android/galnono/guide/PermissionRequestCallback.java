/*
 * Follows up the storage permission request started by PermissionDialogActivity. If anything
 * required is still missing, it either opens app settings and finishes the activity on permanent
 * denial, or asks whether to retry. A retry re-requests with this same callback, so the loop
 * repeats until grant, permanent denial or exit.
 */
package com.galnono.android.galnono.guide;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.accessibility.PermissionUtils;
import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;
import app.util2.ResourceUtil;

import java.util.HashMap;

class PermissionRequestCallback extends PermissionCallback {

    final String[] permissions;
    final PermissionDialogActivity activity;

    PermissionRequestCallback(PermissionDialogActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onResult(HashMap permMap) {
        // When everything is granted nothing happens here, and the activity's next onResume
        // finishes the flow.
        if (!PermissionManager.getInstance().isAllGranted()) {
            // The denial check uses PermissionManager's required list; the permissions field is
            // only passed on when retrying.
            if (isPermanentlyDenied(PermissionManager.getRequiredPermissions())) {
                PermissionUtils.openAppSettings(activity, activity.getPackageName());
                activity.finish();
            } else {
                MessageDialog messageDialog = new MessageDialog(activity, ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.perms_float_window_exit_hint), FooApp.uiCreator);
                messageDialog.setPositiveButton(ResourceUtil.getString(R.string.button_continue), v -> {
                    messageDialog.dismiss();
                    // Passing this keeps the same callback and the same permission array for every
                    // retry.
                    PermissionManager.getInstance().requestPermissions(activity, permissions, this);
                });
                messageDialog.setNegativeButton(R.string.button_exit, v -> {
                    messageDialog.dismiss();
                    activity.finish();
                });
                messageDialog.show();
            }
        }
    }
}
