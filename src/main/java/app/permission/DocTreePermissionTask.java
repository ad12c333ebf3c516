/*
 * Asks the user to grant storage access for a path and reports the outcome through the DialogTask
 * fields. showDialog first tries the all-files-access prompt; if that is not shown, it either
 * launches a shadow activity at once or shows a decision dialog naming the path. Confirming
 * launches the shadow activity with request 12, and onResult later sets resultCode to 3 on failure
 * or 4 with resultUri on success, then releases the task. The flags launched and restorePlugin
 * decide whether the widget is animated and set loading again, and switchListener ties the flow to
 * main-view switches.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import callback.DismissListener2;

import com.galnono.android.FTPSvrShadowActivity;
import com.galnono.android.FooApp;
import com.galnono.android.MainUIShadowActivity;
import com.galnono.android.ShadowActivity;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.widget.FVPrefItemImgSwitch;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.DeviceUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.StoragePermissionUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.view.ViewSwitchListener;

import app.dialogs2.DialogTask;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DocTreePermissionTask extends DialogTask implements ShadowActivity.ActivityResultListener {
    /**
     * Sent as the "uri" extra only when non-null; otherwise the intent carries no uri.
     */
    private Uri docUri;
    /**
     * Set only when the shadow activity returns RESULT_OK with non-null data, to data.getData().
     */
    public Uri resultUri = null;
    public boolean autoOpen = true;
    public String path = null;
    public String displayName = null;
    private StandardDialog decisionDialog = null;
    /**
     * When false, showDialog skips the decision dialog and launches the shadow activity directly.
     */
    private boolean useDocTree = true;
    /**
     * Together with launched, decides whether onResult turns the widget's loading state back on.
     */
    private boolean restorePlugin = true;

    public DocTreePermissionTask() {
        type = 9;
    }

    /**
     * Records whether the launch host was up at launch time, read by the confirm button and
     * onResult and reset to false in onResult; it is not simply set to true.
     */
    boolean launched = false;
    private ViewSwitchListener switchListener = null;

    /**
     * Builds the listener only once. When the main view returns while resultCode is still 0
     * (onResult has not set 3 or 4), it unregisters itself, releases the task and shows a failure
     * toast.
     */
    private void initSwitchListener() {
        if (switchListener == null) {
            switchListener = new ViewSwitchListener() {
                @Override
                public void onSwitchToMainView() {
                    FooApp.WebWidgetHelper.unregisterHandler(switchListener);
                    LogUtil.logError("OpenDocTreeUserDecision", "showDecisionDialog onSwitchToMainView");
                    if (resultCode == 0) {
                        release();
                        ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                    }
                }

                @Override
                public void onSwitchToOtherView() {

                }
            };
        }

    }

    /**
     * Picks the first enabled host in the order main UI, FTP, shadow. The result listener is added
     * before starting, so a quick result is not missed. If no host is enabled nothing starts and
     * launched keeps its old value. Exceptions are printed and not rethrown.
     */
    private void launchShadowActivity() {
        try {
            if (FooApp.mainUiEnabled) {
                ShadowActivity.addResultListener(this);
                Intent i = new Intent(FooApp.context, MainUIShadowActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("start_activity_request", 12);
                if (docUri != null) {
                    i.putExtra("uri", docUri);
                }
                ShadowActivity.startShadowActivity(i, false);
                // Main UI launches count as launched only if the main UI is already running.
                launched = FooApp.mainUiRunning;
            } else if (FooApp.ftpEnabled) {
                ShadowActivity.addResultListener(this);
                Intent i = new Intent(FooApp.context, FTPSvrShadowActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("start_activity_request", 12);
                if (docUri != null) {
                    i.putExtra("uri", docUri);
                }
                ShadowActivity.startShadowActivity(i, false);
                // For the FTP host, and likewise for the shadow host below, launched follows the
                // widget's visibility.
                launched = FooApp.WebWidgetHelper.isVisible();
            } else if (FooApp.shadowEnabled) {
                ShadowActivity.addResultListener(this);
                Intent i = new Intent(FooApp.context, ShadowActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("start_activity_request", 12);
                if (docUri != null) {
                    i.putExtra("uri", docUri);
                }
                ShadowActivity.startShadowActivity(i, false);
                launched = FooApp.WebWidgetHelper.isVisible();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when there is a current task with a progress dialog enabled; showProgress below
     * uses the same guard.
     */
    private void hideProgress() {
        if (currentTask != null && currentTask.isProgressDialogEnable())
            currentTask.hideProgressDialog();
    }

    private void showProgress() {
        if (currentTask != null && currentTask.isProgressDialogEnable())
            currentTask.showProgressDialog(true);
    }

    @Override
    public void onResult(int request, int result, Intent data) {
        // Request codes other than 12 are ignored. For example, RESULT_OK with null data still
        // gives resultCode 3.
        switch (request) {
            case 12:
                if (result != Activity.RESULT_OK || data == null) {
                    resultCode = 3;
                } else {
                    resultCode = 4;
                    resultUri = data.getData();
                }
                // Removal is posted to the main handler, so it runs after this callback returns
                // instead of during result dispatch.
                FooApp.mainHandler.post(() -> {
                    if (FooApp.mainUiEnabled) {
                        ShadowActivity.removeResultListener(DocTreePermissionTask.this);
                    } else if (FooApp.ftpEnabled || FooApp.shadowEnabled) {
                        ShadowActivity.removeResultListener(DocTreePermissionTask.this);
                    }
                });
                release();
                // Brings back the progress dialog that showDialog hid, now that the task
                // continues.
                showProgress();
                if (restorePlugin && launched && FooApp.WebWidgetHelper != null)
                    FooApp.WebWidgetHelper.setLoading(true);
                launched = false;
                break;
        }
    }

    @Override
    public boolean isDialogShowing() {
        return decisionDialog != null && decisionDialog.isShown();
    }

    @Override
    public void showDialog(Context context) {
        // Cleared so isDialogShowing reports false until a new dialog is built.
        decisionDialog = null;

        // When the all-files-access prompt is shown, it takes over the task: its dismiss sets
        // resultCode 3 and releases, and this method returns without a decision dialog.
        boolean prompted = StoragePermissionUtil.promptAllFilesAccess(currentTask.getUiCreator(), v -> hideProgress(), new DismissListener2() {
            @Override
            public void onDismiss() {
                resultCode = 3;
                release();
            }
        });

        if (prompted) {
            return;
        }
        if (!useDocTree) {
            hideProgress();
            launchShadowActivity();
            return;
        }
        // The label is displayName if set. Otherwise a root storage path that is not on an
        // external SD card is shown as "/sdcard", and any other path is shown as is.
        String lpath = displayName;
        if (lpath == null) {
            if (PathUtils2.isRootStorage(path) && !PathUtils2.isExternalSdPath(path)) {
                lpath = "/sdcard";
            } else {
                lpath = path;
            }
        }

        try {
            PackageManager packageManager = FooApp.context.getPackageManager();

            boolean checked = false;
            // Only on MIUI is the system documents UI checked for being disabled by the user; that
            // case gets the richer dialog with an enable switch.
            if (DeviceUtils.isMiui()) {
                // check document ui app is disabled
                checked = packageManager.getApplicationEnabledSetting("com.android.documentsui") == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
            }
            if (checked) {
                View rootView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.doc_tree_user_decistion, null);
                final FVPrefItemImgSwitch docSwitch = rootView.findViewById(R.id.enable_document_switch);
                docSwitch.setChecked(false);
                // The switch opens the system app-details page of the documents UI so the user can
                // enable it, and sets the widget animated.
                docSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent
                                = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts(
                                "package", "com.android.documentsui", null));
                        AndroidUtils.startActivitySafe(FooApp.context,
                                intent);
                        FooApp.WebWidgetHelper.setAnimated(true, true);
                    }
                });
                TextView tv = rootView.findViewById(R.id.content_msg);
                tv.setText(FooApp.context.getString(StringResources.msg_lollipop_sd_permission, displayName == null ? "" : displayName, lpath));

                // A listener is built only if none exists, so one already set through
                // setSwitchListener is kept and this switch is not refreshed.
                if (switchListener == null) {
                    switchListener = new ViewSwitchListener() {
                        @Override
                        public void onSwitchToMainView() {
                            LogUtil.logError("OpenDocTreeUserDecision", "showDecisionDialog onSwitchToMainView");
                            // Re-reads the enabled state each time the main view returns, so the
                            // switch mirrors what the user changed in settings.
                            if (packageManager.getApplicationEnabledSetting("com.android.documentsui") == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                                docSwitch.setChecked(false);
                            } else {
                                docSwitch.setChecked(true);
                            }
                        }

                        @Override
                        public void onSwitchToOtherView() {

                        }
                    };
                }
                decisionDialog = new StandardDialog(FooApp.context, FooApp.context.getString(StringResources.action_hint), rootView, currentTask.getUiCreator());
                // The listener is registered while this dialog is up and unregistered when it is
                // dismissed.
                decisionDialog.setDismissListener(new DismissListener2() {
                    @Override
                    public void onDismiss() {
                        FooApp.WebWidgetHelper.unregisterHandler(switchListener);
                    }
                });
                FooApp.WebWidgetHelper.registerHandler(switchListener);
            }
        } catch (Exception e) {
            // Any failure here drops to the plain message dialog below.
            e.printStackTrace();
            decisionDialog = null;
        }

        // Fallback when the documents UI is enabled, the device is not MIUI, or building the
        // richer dialog failed. Without a current task it uses the app-wide UI creator, and its
        // listener is the failure listener from initSwitchListener.
        if (decisionDialog == null) {
            Context applicationContext = FooApp.context;
            String dialogTitle = applicationContext.getString(StringResources.action_hint);
            String dialogMessage = FooApp.context.getString(StringResources.msg_lollipop_sd_permission, displayName != null ? displayName : "", lpath);
            TaskContext uiCreator = currentTask == null ? FooApp.uiCreator : currentTask.getUiCreator();
            decisionDialog = new MessageDialog(applicationContext, dialogTitle, dialogMessage, uiCreator);
            if (switchListener == null) {
                initSwitchListener();
            }
            FooApp.WebWidgetHelper.registerHandler(switchListener);
        }

        // Confirm launches the host, closes the dialog and animates the widget only if launched is
        // true.
        decisionDialog.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    launchShadowActivity();
                    decisionDialog.dismiss();
                    if (launched)
                        FooApp.WebWidgetHelper.setAnimated(true, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (FooApp.mainUiEnabled) {
                        ShadowActivity.removeResultListener(DocTreePermissionTask.this);
                    } else if (FooApp.ftpEnabled) {
                        ShadowActivity.removeResultListener(DocTreePermissionTask.this);
                    }

                    release();
                    decisionDialog.dismiss();
                }
            }
        });

        // Cancel drops the result listener and releases without changing resultCode.
        decisionDialog.setNegativeButton(StringResources.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FooApp.mainUiEnabled) {
                    ShadowActivity.removeResultListener(DocTreePermissionTask.this);
                } else if (FooApp.ftpEnabled) {
                    ShadowActivity.removeResultListener(DocTreePermissionTask.this);
                }
                release();
                decisionDialog.dismiss();
            }
        });

        // Not cancelable, so only the two buttons close the dialog.
        decisionDialog.setCancelable(false);
        decisionDialog.show();
        hideProgress();

    }

    /**
     * Needs at least two args: path, then displayName, then an optional autoOpen flag. Entries of
     * the wrong type leave the field unchanged.
     */
    public void applyArgs(Object... args) {
        if (args != null && args.length >= 2) {
            if (args[0] instanceof String)
                this.path = (String) args[0];
            if (args[1] instanceof String)
                this.displayName = (String) args[1];
            if (args.length > 2 && args[2] instanceof Boolean)
                this.autoOpen = (Boolean) args[2];
        }
    }

    /**
     * Must be set before showDialog to take effect, since showDialog creates a listener only when
     * none is set.
     */
    public void setSwitchListener(ViewSwitchListener switchListener) {
        this.switchListener = switchListener;
    }

    public void setDocUri(Uri docUri) {
        this.docUri = docUri;
    }

    public void setUseDocTree(boolean useDocTree) {
        this.useDocTree = useDocTree;
    }

    public void setRestorePlugin(boolean restorePlugin) {
        this.restorePlugin = restorePlugin;
    }
}
