/*
 * Shows a dialog asking the user to allow drawing over other apps, and closes at once if that is
 * already allowed. The dialog sits in a static field shared by all instances, while ownDialog
 * records the one this instance built. A newer instance therefore replaces a leftover dialog, and
 * each instance dismisses only its own on destroy. Dismissing the dialog finishes the activity,
 * and the Settings button calls AccessibilityUtils.openSettings before dismissing.
 */
package com.galnono.android.vivo;

import android.os.Bundle;
import android.view.View;

import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.BaseActivity;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.accessibility.PermissionUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;

import accessibility.AccessibilityUtils;

public class VivoFloatWindowPermissionActivity extends BaseActivity{
    private static final String TAG = VivoFloatWindowPermissionActivity.class.getName();
    /**
     * Shared across instances. Each listener clears it only while it still holds that listener's
     * dialog.
     */
    private static MessageDialog permissionDialog;
    /**
     * The dialog built by this instance, to tell it apart from one left by an earlier instance.
     */
    private MessageDialog ownDialog;

	static MessageDialog getPermissionDialog() {
		return permissionDialog;
	}

	static void setPermissionDialog(MessageDialog permissionDialog) {
		VivoFloatWindowPermissionActivity.permissionDialog = permissionDialog;
	}


	public void showPermissionDialog() {
        if (PermissionUtils.canDrawOverlay(this)) {
            // With overlay permission already granted there is nothing to ask, so the activity
            // closes without a dialog.
            finish();
            return;
        }

        if (permissionDialog != null && permissionDialog != ownDialog) {
            // A dialog left by an earlier instance is closed, so this instance shows its own.
            MessageDialog stale = permissionDialog;
            permissionDialog = null;
            stale.dismiss();
        }

        if (permissionDialog == null) {
            permissionDialog = new MessageDialog(this, null, FooApp.uiCreator);
            ownDialog = permissionDialog;
        }

        // This instance's already showing dialog is left alone, so a repeat call does not stack a second one.
        if (permissionDialog.isShown()) {
            return;
        }

        LogUtil.logError(TAG, "@@@@@@@@showVivoFloatWindowDialog");
        String vivoGuideText = ResourceUtil.getString(R.string.authorize_floating_windows_permission);
        String tips = ResourceUtil.getString(R.string.guide_perms_accessibility) + " (" +
                ResourceUtil.getString(R.string.authorize_floating_windows_permission_desc) + ")";

        permissionDialog.setTitle(vivoGuideText);
        permissionDialog.setMessageText(tips);
        permissionDialog.setDefaultNegativeButton();
        // Captured so the listeners act on this dialog even after the static field has moved on to
        // another instance's.
        final MessageDialog dialog = permissionDialog;
        permissionDialog.setPositiveButton(R.string.menu_setting, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccessibilityUtils.openSettings(FooApp.context);
                dialog.dismiss();
                if (permissionDialog == dialog) {
                    permissionDialog = null;
                }
            }
        });
        permissionDialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                finish();
                if (permissionDialog == dialog) {
                    permissionDialog = null;
                }
            }
        });

        permissionDialog.show();
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(1);
        showPermissionDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only this instance's dialog is closed; one already taken over by a newer instance is
        // left showing.
        if (permissionDialog != null && permissionDialog == ownDialog) {
            MessageDialog dialog = permissionDialog;
            permissionDialog = null;
            dialog.dismiss();
        }
    }
}
