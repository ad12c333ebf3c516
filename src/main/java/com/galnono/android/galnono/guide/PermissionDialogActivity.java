/*
 * Checks permissions on every resume until all required ones are granted. checkFloatWindowPerm
 * either completes the hand-off or, if no dialog exists yet, opens exactly one request dialog. On
 * builds where the vendor check is true, a storage hint leads to a request followed up by
 * PermissionRequestCallback; elsewhere PermissionManager's request dialog is used with a two-step
 * cancel. With lock_dialog set, onResume skips the check entirely and the activity ends when the
 * lock guide is dismissed.
 */
package com.galnono.android.galnono.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.LocalSocketService;
import com.galnono.android.ProductUtils;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.accessibility.AccessServiceManager;
import app.accessibility.PermissionUtils;
import app.overlay.LockGuideDialog;
import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;
import app.util2.ResourceUtil;

import java.util.HashMap;

/**
 * Requests the required permissions. Once all are granted, it enables auto-start, starts GalnoNo
 * and goes to the home screen. With lock_dialog set, it shows the lock guide instead.
 */
public class PermissionDialogActivity extends GuideActivityBase {

    /**
     * Assigned at most once per instance. Once non-null it stops later resumes from opening
     * another dialog, even after this one is dismissed.
     */
    StandardDialog dialog;
    private boolean lockDialog = false;

    Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkFloatWindowPerm();
        }
    };

    private void checkFloatWindowPerm() {
        // Because this runs on every resume, granting the last permission elsewhere and coming
        // back completes the flow here.
        if (PermissionManager.getInstance().isAllGranted()) {
            if (dialog != null && dialog.isShown()) {
                dialog.dismiss();
            }
            // Auto-start is persisted with commit before GalnoNo is started.
            AppSettings2.getInstance().setAutoStart(true);
            AppSettings2.getInstance().commit();
            PermissionSettingsActivity.startGalnoNo(FooApp.context, false, true);
            finish();

            // The activity is finished before home is launched through FooApp.context. NEW_TASK is
            // needed for that start whenever FooApp.context is not an activity context.
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            FooApp.context.startActivity(homeIntent);
        } else {
            if (dialog == null) {
                // Builds where the vendor check is true get the storage hint and
                // PermissionRequestCallback instead of the request dialog.
                if (ProductUtils.isHuaweiBuild()) {
                    showStoragePermissionDialog();
                } else {
                    dialog = PermissionManager.getInstance().showRequestDialog(PermissionManager.getRequiredPermissions(), new PermissionCallback() {
                        @Override
                        public void onResult(HashMap permMap) {
                            // If permissions are still missing and marked permanently denied, the
                            // app settings screen opens; otherwise the dialog stays as it is.
                            if (!PermissionManager.getInstance().isAllGranted()) {
                                if (isPermanentlyDenied(PermissionManager.getRequiredPermissions())) {
                                    PermissionUtils.openAppSettings(PermissionDialogActivity.this, getPackageName());
                                }
                            }
                        }
                    }, false, null, this, FooApp.uiCreator, null, false, null);
                    // The first cancel asks for confirmation, a second one closes the activity
                    final boolean[] handled = {false};
                    dialog.setNegativeButton(R.string.button_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!handled[0]) {
                                handled[0] = true;
                                final MessageDialog messageDialog = new MessageDialog(PermissionDialogActivity.this, ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.perms_float_window_exit_hint), FooApp.uiCreator);
                                messageDialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        messageDialog.dismiss();
                                        // Confirming re-runs the request by clicking the request
                                        // dialog's positive button from code.
                                        dialog.getPositiveButton().callOnClick();
                                    }
                                });
                                messageDialog.setNegativeButton(R.string.button_exit, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        messageDialog.dismiss();
                                        // Clicks the request dialog's negative button again; that
                                        // click now sees handled set and closes the activity.
                                        dialog.getNegativeButton().callOnClick();
                                    }
                                });
                                messageDialog.show();
                            } else {
                                dialog.dismiss();
                                finish();
                            }
                        }
                    });
                }
            }
        }
    }

    private void showStoragePermissionDialog() {
        String[] perms = PermissionManager.getRequiredPermissions();
        MessageDialog messageDialog = new MessageDialog(this, ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.msg_storage_permission_hint), FooApp.uiCreator);
        // The request starts only after the user continues, and the callback handles any
        // follow-up, including finishing.
        messageDialog.setPositiveButton(R.string.button_continue, v -> {
            PermissionRequestCallback permissionRequestCallback = new PermissionRequestCallback(this, perms);
            PermissionManager.getInstance().requestPermissions(this, perms, permissionRequestCallback);
            messageDialog.dismiss();
        });

        messageDialog.setNegativeButton(R.string.button_cancel, v -> {
            messageDialog.dismiss();
            finish();
        });
        // Not cancelable, so back or an outside tap can't close it; only the two buttons do.
        messageDialog.setCancelable(false);
        messageDialog.show();

        // Stored so that later resumes don't reopen the hint.
        dialog = messageDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        // With no extras, lockDialog stays false and onResume runs the permission check.
        if (b == null) {
            return;
        }
        lockDialog = b.getBoolean("lock_dialog", false);
        if (lockDialog) {
            String title = ResourceUtil.getFormattedString(R.string.permission_lock, ResourceUtil.getString(R.string.app_name));
            String s1 = ResourceUtil.getString(R.string.msg_set_howto) + "\n";
            final LockGuideDialog lockGuideDialog = new LockGuideDialog(this, title, s1, null);
            // Neither back nor an outside tap closes it. Done dismisses it, and the dismiss
            // listener then finishes the activity.
            lockGuideDialog.setCancelable(false);
            lockGuideDialog.setNegativeButton(R.string.action_done, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lockGuideDialog.dismiss();
                }
            });
            lockGuideDialog.setPositiveButton(R.string.menu_setting, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Settings does nothing unless GalnoNoService is alive and lock permission is
                    // held.
                    if (!LocalSocketService.isServerAlive("GalnoNoService")
                            || !AccessServiceManager.hasLockPermission(FooApp.context)) {
                        return;
                    }

                    // Broadcasts the recent-list intent only after both checks above pass.
                    PermissionDialogActivity.this.sendBroadcast(new BroadcastIntent("com.galnono.android.intent.OPEN_RECENT_LIST"));
                }
            });
            lockGuideDialog.setDismissListener(new DismissListener2() {
                public void onDismiss() {
                    finish();
                }
            });
            lockGuideDialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In lock mode the permission check never runs; only the lock guide's dismissal ends the
        // activity.
        if (!lockDialog) {
            checkFloatWindowPerm();
        }
    }
}
