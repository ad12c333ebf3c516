package com.galnono.android.galnono.guide;

import app.util2.AndroidVersion;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.ProductUtils;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvprocess.AccessibilityGuideContainer;
import com.galnono.android.galnono.fvprocess.FooAccessibilityService;
import com.galnono.android.galnono.fvprocess.FvPermissionRequestActivity;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.HomeKeyMonitor;

import app.accessibility.AccessServiceManager;
import app.accessibility.PermissionUtils;
import app.accessibility.ScreenLocker;
import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;
import app.permission2.PermissionRequestDialog;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.EmailUtils;
import app.util2.ResourceUtil;

import java.util.HashMap;

/**
 * Guide page for one permission, chosen from the "display_flag" extra. It re-checks on every
 * resume and from delayed refreshes, and finishes itself once the page permission, runtime
 * permissions and background start are all in place.
 */
public class PermissionRequestActivity extends GuideActivityBase {
    private CheckBox doNotShowAgainBox = null;
    private com.galnono.android.dialog.StandardDialog dialog;

    private int displayFlag = 0;
    private View contentView;
    private boolean safeguardShown = false;
    private boolean fromGuide = false; // opened from guide entry
    private boolean settingsOpened = false; // whether main UI launch has been triggered
    int guideMode;
    private boolean intentHandled = false;

    PermissionRequestDialog floatingDialog;
    boolean floatingHintShown = false;

    private void saveGuideFlag(int flag) {
        AppSettings2.getInstance().setFlagBits("guide_pms_flag", flag);
    }

    /**
     * Checks only the permission of the current guideMode: 1 overlay, 3 notification listener, 2
     * lock permission, 4 device admin. Mode 2 also writes "accessibility_granted" as a side
     * effect.
     */
    private boolean allPermissionsGranted() {
        boolean ok;
        if (guideMode == 1) {
            ok = PermissionUtils.canDrawOverlay(getActivity());
        } else
            ok = true;

        if (guideMode == 3) {
            ok = PermissionUtils.isNotificationListenerEnabled(getActivity());
        }

        if (guideMode == 2) {
            ok = AccessServiceManager.hasLockPermission(getActivity());
            // In the fv process a present lock permission still yields false after checkConfig, so
            // the page stays visible there.
            if (ok && FooApp.isFvProcess) {
                FooAccessibilityService.checkConfig();
                ok = false;
            }
            AppSettings2.getInstance().setBooleanPref("accessibility_granted", ok);
            if (ok) {
                com.galnono.android.galnono.fvprocess.UsageStatManager.scheduleAccessibilityCheck(0);
            }
        }

        if (guideMode == 4) {
            // ok is still true from the else branch, so only the admin state decides mode 4.
            ok &= ScreenLocker.isAdminActive2();
        }

        return ok;
    }

    /**
     * Returns true when below API 23 or when every required runtime permission is granted. Returns
     * false while a request is outstanding. needConfirm is not read.
     */
    private boolean ensureRuntimePermissions(boolean needConfirm) {
        if (com.galnono.android.StoragePaths.appVersion >= 23 || AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
            String[] required = PermissionManager.getRequiredPermissions();
            if (!PermissionManager.getInstance().isAllGranted()) {
                // This runs on every resume and every delayed refresh, so a dialog that is already
                // shown blocks a second one.
                if (dialog == null) {
                    if (ProductUtils.isHuaweiBuild()) {
                        showStoragePermissionDialog();
                    } else {
                        dialog = PermissionManager.getInstance().showRequestDialog(required, new PermissionCallback() {
                            @Override
                            public void onResult(HashMap result) {
                                if (!PermissionManager.getInstance().isAllGranted()) {
                                    // A permanently denied permission can only be granted from the
                                    // app settings page.
                                    if (isPermanentlyDenied(PermissionManager.getRequiredPermissions())) {
                                        PermissionUtils.openAppSettings(PermissionRequestActivity.this, PermissionRequestActivity.this.getPackageName());
                                    }
                                } else if (!allPermissionsGranted()) {
                                    setContentVisible(true);
                                }
                            }
                        }, false, null, this, FooApp.uiCreator, null);
                        // One-element array so the anonymous listener can change it. The first
                        // cancel shows a hint; any later cancel ends the process.
                        final boolean[] flag = new boolean[]{false};
                        dialog.setNegativeButton(R.string.button_cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!flag[0]) {
                                    flag[0] = true;
                                    final MessageDialog hintDialog = new MessageDialog(PermissionRequestActivity.this, ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.perms_float_window_exit_hint), FooApp.uiCreator);
                                    hintDialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            hintDialog.dismiss();
                                            // Confirm in the hint retries by forwarding to the
                                            // request dialog's positive button.
                                            dialog.getPositiveButton().callOnClick();
                                        }
                                    });
                                    hintDialog.setNegativeButton(R.string.button_exit, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            hintDialog.dismiss();
                                            // flag[0] is already true here, so this forwarded
                                            // click reaches System.exit(0).
                                            dialog.getNegativeButton().callOnClick();
                                        }
                                    });
                                    hintDialog.show();

                                } else {
                                    System.exit(0);
                                }
                            }
                        });
                    }
                }
                return false;
            } else if (dialog != null && dialog.isShown()) {
                dialog.dismiss();
                dialog = null;
            }
        }
        return true;
    }

    /**
     * The bits are tested in priority order 4, 1, 2, 8. For example, display_flag 5 gives mode 2.
     * With no extras the mode stays 1. With extras but none of these bits, the activity finishes
     * without a view.
     */
    private void handleIntent(Intent intent, Bundle extras) {
        guideMode = 1;
        if (extras != null) {
            fromGuide = extras.getBoolean("from_guide", false);
            displayFlag = extras.getInt("display_flag", 0);

            if ((displayFlag & 4) > 0) {
                guideMode = 2;
            } else if ((displayFlag & 1) > 0) {
                guideMode = 1;
            } else if ((displayFlag & 2) > 0) {
                guideMode = 3;
            } else if ((displayFlag & 8) > 0) {
                guideMode = 4;
            } else {
                finish();
                return;
            }
        }

        // The last argument is true only for the overlay page when background start is not
        // allowed.
        PermissionGuideView view = new PermissionGuideView(this, guideMode, safeguardShown, guideMode == 1 && !DeviceUtils.isMiuiBackgroundStartAllowed(this, false));
        contentView = view.getView();
        setContentView(contentView);
        // Full width and content height, applied after setContentView so it is not replaced by the
        // window's defaults.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        view.setConfirmButton(true, actionClickListener);
        view.setCancelButton(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (guideMode == 1) {
                    // Cancelling the overlay page asks both processes to exit before any exit hint
                    // is shown.
                    sendBroadcast(new BroadcastIntent("com.galnono.android.intent.EXIT_FV_PROCESS"));
                    sendBroadcast(new BroadcastIntent("com.galnono.android.intent.EXIT_MAIN_PROCESS"));
                }
                if (!showExitHintIfNeeded()) {
                    finish();
                }
            }
        });

        if (guideMode == 2) {
            // The "do not show again" box exists only on the accessibility page with bit 0x400.
            if ((displayFlag & 0x400) > 0) {
                doNotShowAgainBox = findViewById(R.id.cb_do_not_show_again);
                doNotShowAgainBox.setVisibility(View.VISIBLE);
            }
        }
        startPermissionMonitor();
        // Starts hidden. refreshPermissionState in onResume decides whether it is shown.
        setContentVisible(false);
    }

    private boolean shouldShowGuide() {
        return DeviceUtils.isOppo() && guideMode == 1 || !DeviceUtils.isMiuiBackgroundStartAllowed(this, false);
    }

    /**
     * Order matters: page permission, then runtime permissions, then background start. Each
     * failing step leaves its own UI up and returns. finish runs only after all three pass.
     */
    private void refreshPermissionState() {
        if (allPermissionsGranted()) {
            setContentVisible(false);
        } else {
            setContentVisible(true);
            return;
        }

        if (!ensureRuntimePermissions(true)) {
            return;
        }

        if (!ensureBackgroundStartPermission()) {
            return;
        }

        finish();
    }

    private void setContentVisible(boolean show) {
        if (contentView == null) {
            return;
        }
        // Acts only on a real change, so the steps below run once per hidden-to-shown switch.
        if ((contentView.getVisibility() == View.VISIBLE) != show) {
            if (show) {
                try {
                    if (guideMode == 1 && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M
                            && !AppSettings2.getInstance().hasKey("pms_req_float_window")) {
                        AppSettings2.getInstance().setBooleanPref("pms_req_float_window", true);
                        AppSettings2.getInstance().setFlagBits("guide_pms_flag", 1 << 29);
                        FooApp.guideCallback.onReportUserInfo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (show) {
                if (guideMode != 2 || !ProductUtils.isPlayStoreBuild()) {
                    shouldShowGuide();
                }
            }

            // INVISIBLE rather than GONE keeps the layout's size, so the wrap-content window does
            // not collapse.
            contentView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void sendPermissionWindowBroadcast(boolean show) {
        if (show) {
            if (LocalSocketService.isServerAlive("GalnoNoService"))
                sendBroadcast(new BroadcastIntent("com.galnono.android.intent.PERMISSION_WINDOW_SHOWN"));
        } else {
            if (LocalSocketService.isServerAlive("GalnoNoService"))
                sendBroadcast(new BroadcastIntent("com.galnono.android.intent.PERMISSION_WINDOW_HIDDEN"));
        }
    }

    /**
     * nextMode 0 uses the overlay text. Any other value formats nextState into perms_exit_hint,
     * e.g. mode 2 with bit 4 clear gives "21". nextState stays 0 when the mode's bit is already
     * set.
     */
    private void showExitHint(int nextMode, int permState) {
        final MessageDialog hintDialog = new MessageDialog(PermissionRequestActivity.this, getString(R.string.action_hint), null);
        String hintText;
        int nextState = 0;
        if (nextMode == 0) {
            hintText = getString(R.string.perms_float_window_exit_hint);
            nextState = 0;
        } else {
            if (guideMode == 3) {
                if ((permState & 2) == 0) {
                    nextState = 3;
                }
            } else if (guideMode == 2) {
                if ((permState & 4) == 0) {
                    nextState = 21;
                }
            } else if (guideMode == 4) {
                if ((permState & 8) == 0) {
                    nextState = 1;
                }
            }

            hintText = ResourceUtil.getFormattedString(R.string.perms_exit_hint, "" + nextState);
        }
        hintDialog.setMessageText(hintText);
        hintDialog.setNegativeButton(getString(R.string.button_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintDialog.dismiss();
            }
        });
        hintDialog.setPositiveButton(R.string.action_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintDialog.dismiss();
                // "Done" records flag 16 and leaves, even though the permission is still missing.
                saveGuideFlag(16);
                finish();
            }
        });

        hintDialog.setUnderlinedExtLink(getString(R.string.guide_email_for_help), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintDialog.dismiss();
                EmailUtils.sendFeedback(PermissionRequestActivity.this);
            }
        });
        hintDialog.show();
    }

    /**
     * Not cancelable, so only the two buttons close it. Storing it in dialog stops
     * ensureRuntimePermissions from opening another.
     */
    private void showStoragePermissionDialog() {
        String[] required = PermissionManager.getRequiredPermissions();
        MessageDialog hintDialog = new MessageDialog(this, ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.msg_storage_permission_hint), FooApp.uiCreator);
        hintDialog.setPositiveButton(R.string.button_continue, view -> {
            PermissionManager.getInstance().requestPermissions(PermissionRequestActivity.this, required,
                    new PermissionRetryCallback(PermissionRequestActivity.this, required));
            hintDialog.dismiss();
        });

        hintDialog.setNegativeButton(R.string.button_cancel, view -> {
            hintDialog.dismiss();
            finish();
        });

        hintDialog.setCancelable(false);
        hintDialog.show();
        dialog = hintDialog;
    }

    /**
     * Safe to call repeatedly (from handleIntent and each onResume). It is unregistered only in
     * onDestroy.
     */
    private void startPermissionMonitor() {
        if (permissionMonitor == null) {
            permissionMonitor = new HomeKeyMonitor();
            permissionMonitor.setListener(new HomeKeyMonitor.HomeKeyListener() {
                @Override
                public void onHomeKey() {
                    // Bit 5 when Home is pressed while this page is in front, bit 6 while another
                    // screen such as settings is.
                    if (resumed) {
                        saveGuideFlag(1 << 5);
                    } else {
                        saveGuideFlag(1 << 6);
                    }
                    launchSettings();
                    sendPermissionWindowBroadcast(false);
                }

                @Override
                public void onRecentApps() {
                    if (resumed) {
                        AppSettings2.getInstance().setFlagBits("guide_pms_flag", 1 << 8);
                    }
                    sendPermissionWindowBroadcast(false);
                }
            });
            permissionMonitor.register();
        }
    }

    private void stopPermissionMonitor() {
        if (permissionMonitor != null) {
            permissionMonitor.unregister();
            permissionMonitor = null;
        }
    }

    /**
     * The mode's bit in permState is 1→1, 3→2, 2→4, 4→8. Returns true when a hint is shown, so the
     * caller must not finish or go back.
     */
    private boolean showExitHintIfNeeded() {
        int permState = PermissionUtils.getPermissionState();

        if (guideMode == 1 && (permState & 1) == 0) {
            showExitHint(0, permState);
            return true;
        } else if (guideMode == 3 && (permState & 2) == 0) {
            showExitHint(1, permState);
            return true;
        } else if (guideMode == 2 && (permState & 4) == 0) {
            showExitHint(1, permState);
            return true;
        } else if (guideMode == 4 && (permState & 8) == 0) {
            showExitHint(1, permState);
            return true;
        }
        return false;
    }

    @Override
    public void finish() {
        // Safeguard path skips the main UI reopen and the remember timestamp. The white-list
        // dialog opens at most once per instance, and only on the accessibility page.
        if (safeguardShown) {
            if (!whiteListShown && guideMode == 2) {
                whiteListShown = true;
                startActivity(new Intent(this, WhiteListDialog.class));
            }
            super.finish();
            return;
        }

        if (getIntent().getBooleanExtra("reopen_main_ui", false)) {
            PermissionSettingsActivity.startGalnoNo(FooApp.context, true, true);
            settingsOpened = true;
        }

        // The timestamp is stored only when the box was shown and checked.
        if (doNotShowAgainBox != null && doNotShowAgainBox.getVisibility() == View.VISIBLE && doNotShowAgainBox.isChecked()) {
            AppSettings2.getInstance().setLongPref("perms_remember_ts", System.currentTimeMillis());
        }

        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Recorded before the check, so it is saved even when the hint blocks the back action.
        saveGuideFlag(1 << 7);
        if (!showExitHintIfNeeded()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        FooApp.permissionUiActive = true;
        // Cancels the hint posted by startPermissionActivity, because the page did come up.
        FooApp.mainHandler.removeCallbacks(showPermissionRunnable);

        settingsOpened = false;
        Bundle extras = getIntent().getExtras();
        // A missing "accessibility_granted" extra counts as true. The lock permission must be
        // missing on two reads, 60 ms apart, before the safeguard mode is set.
        if (AppSettings2.getInstance().getBoolean("accessibility_granted", false)
                && (extras == null || extras.getBoolean("show_safeguard_galnono", true))) {
            if (!AccessServiceManager.hasLockPermission(FooApp.context)) {
                AndroidUtils.sleepMillis(60);
                if (!AccessServiceManager.hasLockPermission(FooApp.context)) {
                    safeguardShown = true;
                }
            }
        }

        // Touching outside the panel does not close it.
        setFinishOnTouchOutside(false);
        handleIntent(getIntent(), extras);

        // Set after handleIntent so the first onResume uses the short 200 ms refresh.
        firstCreate = true;
    }

    @Override
    public void onDestroy() {
        // Removed on every path, or the 1 s overlay poll would keep running after destroy.
        FooApp.mainHandler.removeCallbacks(checkRunnable);
        if (safeguardShown) {
            stopPermissionMonitor();
            super.onDestroy();
            return;
        }

        stopPermissionMonitor();

        // Starts the main UI on the way out if nothing else did and runtime permissions are
        // complete.
        if (!settingsOpened && PermissionManager.getInstance().isAllGranted()) {
            launchSettings();
        }
        super.onDestroy();

        accessibilityGuide = null;
    }

    /**
     * Does nothing on the overlay page without the overlay permission, or on that build type while
     * runtime permissions are missing. Auto-start is committed before the start.
     */
    private void launchSettings() {
        if (guideMode == 1 && !PermissionUtils.canDrawOverlay(getActivity())) {
            return;
        }
        if (ProductUtils.isHuaweiBuild()) {
            if (!PermissionManager.getInstance().isAllGranted()) {
                return;
            }
        }

        AppSettings2.getInstance().setAutoStart(true);
        AppSettings2.getInstance().commit();
        PermissionSettingsActivity.startGalnoNo(FooApp.context, false, true);
        settingsOpened = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        intentHandled = false;
        handleIntent(intent, intent.getExtras());
    }

    /**
     * Saves one flag bit per page: 1, 2, 4 or 8. Flag 0 means the accessibility refresh path saved
     * nothing.
     */
    private View.OnClickListener actionClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int flag = 0;
                    if (guideMode == 1) {
                        flag = 1;
                        requestFloatingWindowPermission();
                        reopenPending = true;
                    } else if (guideMode == 2) {
                        flag = 2;

                        // The lock permission is already present without accessibility reported
                        // on. Clearing lastPermissionTime and hintType keeps onPause from opening
                        // the hint window.
                        if (intentHandled && !accessibilityEnabled && AccessServiceManager.hasLockPermission(PermissionRequestActivity.this)) {
                            lastPermissionTime = 0;
                            hintType = 0;
                            refreshPermissionState();
                            flag = 0;
                        } else {
                            PermissionUtils.showAccessibilityPrivacyDialog(PermissionRequestActivity.this,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                                            AppSettings2.getInstance().setLongPref("last_r_a_t", System.currentTimeMillis());
                                            if (!AccessServiceManager.hasLockPermission(getActivity())) {
                                                // Arms onPause to open the hint window when settings
                                                // covers this page within 5 s.
                                                lastPermissionTime = System.currentTimeMillis();
                                                pendingTag = "ACCESSIBILITY";
                                            }
                                            // onResume re-reads the accessibility-only state 1 s
                                            // after returning.
                                            checkPending = true;
                                        }
                                    }, null, FooApp.uiCreator);
                        }


                    } else if (guideMode == 3) {
                        flag = 4;
                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    } else if (guideMode == 4) {
                        flag = 8;
                        ScreenLocker.requestAdmin(false);
                    }
                    if (flag > 0) {
                        saveGuideFlag(flag);
                    }
                }
            };

    private boolean accessibilityEnabled = false;
    private AccessibilityGuideContainer accessibilityGuide;
    private long lastPermissionTime;
    private String pendingTag;
    private int hintType = 0;
    private boolean whiteListShown = false;

    @Override
    public void onResume() {
        super.onResume();
        // The overlay poll runs only while this page is not in front.
        FooApp.mainHandler.removeCallbacks(checkRunnable);
        resumed = true;

        if (accessibilityGuide != null && accessibilityGuide.isShown()) {
            accessibilityGuide.dismissGuide();
        }
        // First resume refreshes again after 200 ms, later ones after 1000 ms.
        if (firstCreate) {
            firstCreate = false;
            refreshPermissionState();
            FooApp.mainHandler.removeCallbacks(refreshRunnable);
            FooApp.mainHandler.postDelayed(refreshRunnable, 200);
        } else {
            refreshPermissionState();
            FooApp.mainHandler.removeCallbacks(refreshRunnable);
            FooApp.mainHandler.postDelayed(refreshRunnable, 1000);
            if (reopenPending) {
                reopenPending = false;
                // Added without removing the 1000 ms post, so after an overlay request both
                // refreshes run.
                FooApp.mainHandler.postDelayed(refreshRunnable, 2500);
            }
        }
        sendPermissionWindowBroadcast(false);
        startPermissionMonitor();


        if (checkPending) {
            checkPending = false;
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AccessServiceManager.isAccessibilityOnly(PermissionRequestActivity.this)) {
                        if (!accessibilityEnabled) {
                            accessibilityEnabled = true;
                        }
                    } else {
                        if (accessibilityEnabled) {
                            accessibilityEnabled = false;
                        }
                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FooApp.mainHandler.removeCallbacks(refreshRunnable);
        resumed = false;
        // Opens the hint window when paused within 5 s of a settings jump, or when a hint type is
        // set. abs keeps a clock step backward inside the window.
        if (Math.abs(System.currentTimeMillis() - lastPermissionTime) < 5 * 1000 || hintType != 0) {
            lastPermissionTime = 0;

            AndroidUtils.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getActivity(), GuideSysPermsWindowActivity.class);
                    if (pendingTag != null) {
                        intent.putExtra(pendingTag, true);
                    }

                    if (hintType != 0) {
                        intent.putExtra("DIALOG_HINT_TYPE", hintType);
                        intent.putExtra("gesture_action_desc", getIntent().getStringExtra("gesture_action_desc"));
                        intent.putExtra("show_safeguard_galnono", safeguardShown);
                        // Reset so the same hint type is not sent twice.
                        hintType = 0;
                    }
                    startActivity(intent);
                }
            }, DeviceUtils.isVivo() ? 80L : 500L);
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
                sendPermissionWindowBroadcast(true);
            }

        }
    }

    private Activity getActivity() {
        return this;
    }

    /**
     * Returns false, with a toast, when the overlay settings screen cannot be opened. The poll
     * starts only while runtime permissions are incomplete.
     */
    private boolean requestFloatingWindowPermission() {
        boolean ret = PermissionUtils.startFloatingPermissionActivity(getActivity());
        if (!ret) {
            Toast.makeText(getActivity(), R.string.authorize_floating_windows_fail, Toast.LENGTH_LONG).show();
            return ret;
        }

        if (PermissionUtils.isRequested()) {
            lastPermissionTime = System.currentTimeMillis();
            pendingTag = "MIUI_FLOATING_WINDOW";
        }
        // poll until the overlay permission is granted
        if (!PermissionManager.getInstance().isAllGranted()) {
            FooApp.mainHandler.removeCallbacks(checkRunnable);
            FooApp.mainHandler.postDelayed(checkRunnable, 1000);
        }
        return ret;
    }

    private boolean reopenPending = false;
    private boolean checkPending = false;
    /**
     * Polls every second until the overlay is granted. It then either opens
     * PermissionDialogActivity for missing runtime permissions or finishes and goes to the home
     * screen. Only onResume and onDestroy stop it.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (!PermissionUtils.canDrawOverlay(PermissionRequestActivity.this)) {
                // retry
                FooApp.mainHandler.postDelayed(this, 1000);
                return;
            }
            if (!PermissionManager.getInstance().isAllGranted()) {
                startActivity(new Intent(PermissionRequestActivity.this, PermissionDialogActivity.class));
                return;
            }

            sendPermissionWindowBroadcast(false);
            finish();

            Intent HOME = new Intent(Intent.ACTION_MAIN);
            HOME.addCategory(Intent.CATEGORY_HOME);
            HOME.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            FooApp.context.startActivity(HOME);
        }
    };
    private boolean firstCreate = false;
    private boolean resumed = false;
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshPermissionState();
        }
    };


    /**
     * Does nothing while startBlocked. Extras are added only when they differ from the defaults
     * the activity assumes. A non-Activity context needs NEW_TASK.
     */
    public static void startPermissionActivity(Context context, String actionDesc, Boolean safeguardGalnoNo, int displayFlag, boolean reopenMainUI) {
        if (FooApp.startBlocked) {
            return;
        }
        Class<?> activityClass = PermissionRequestActivity.class;
        if (FooApp.isFvProcess) {
            // The fv process starts its own subclass.
            activityClass = FvPermissionRequestActivity.class;
        }
        Intent intent = new Intent(context, activityClass);
        if (actionDesc != null) {
            intent.putExtra("gesture_action_desc", actionDesc);
        }

        if (safeguardGalnoNo != null) {
            intent.putExtra("show_safeguard_galnono", safeguardGalnoNo.booleanValue());
        }

        if (displayFlag > 0) {
            intent.putExtra("display_flag", displayFlag);
        }

        if (reopenMainUI) {
            intent.putExtra("reopen_main_ui", reopenMainUI);
        }

        if (context instanceof Activity) {
            context.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AndroidUtils.startActivitySafe(context, intent);
        }
        // Bit 4 (accessibility page): the fv process stamps the event time and the main process
        // stops its remote UI. Failures are only logged.
        if ((displayFlag & 4) > 0) {
            try {
                if (FooApp.isFvProcess) {
                    FooAccessibilityService.lastEventTime = System.currentTimeMillis();
                } else if (FooApp.isMainProcess) {
                    FVMainUIService.getInstance().remoteStopAll();
                }
            } catch (Exception e) {
                Log.e("EEE", "startPermissionSettingsActivity->" + e.getMessage(), e);
            }
        }
        if (DeviceUtils.isMiui()) {
            if (!DeviceUtils.isMiuiBackgroundStartAllowed(FooApp.context, false)) {
                // Posts a hint after 2 s. onCreate and onStart cancel it if this page appears.
                FooApp.mainHandler.postDelayed(showPermissionRunnable, 2*1000);
            }
        }
    }

    private HomeKeyMonitor permissionMonitor = null;

    /**
     * The hint is shown at most once per instance. While it is up, this returns false until
     * background start becomes possible.
     */
    boolean ensureBackgroundStartPermission() {
        if (floatingDialog != null && floatingDialog.isShown()) {
            if (DeviceUtils.canStartInBackground(this)) {
                floatingDialog.dismiss();
                return true;
            }
            return false;
        }
        if (!DeviceUtils.canStartInBackground(this) && !floatingHintShown) {
            floatingHintShown = true;
            String[] hips = PermissionUtils.getMiuiBackgroundStartLabels(this);
            if (hips != null) {
                // hips[0] is the title and hips[1] the message.
                floatingDialog = new PermissionRequestDialog(FooApp.context, ResourceUtil.getDrawable(R.drawable.guideline_notification), hips[0], hips[1], null, null);
            } else {
                floatingDialog = new PermissionRequestDialog(FooApp.context, ResourceUtil.getDrawable(R.drawable.guideline_notification), ResourceUtil.getString(R.string.permission_miui_start_in_background), ResourceUtil.getFormattedString(R.string.permission_miui_start_in_background_feature, ResourceUtil.getString(R.string.app_name)), null, null);
            }
            floatingDialog.setUsedForVisibility(View.GONE);

            floatingDialog.setDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    // Dismissing any other way triggers a fresh refresh.
                    floatingDialog = null;
                    FooApp.mainHandler.post(refreshRunnable);
                }
            });

            floatingDialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PermissionUtils.openMiuiPermEditorOnly(PermissionRequestActivity.this);
                    // The listener is removed first so no refresh runs while the permission editor
                    // opens.
                    floatingDialog.setDismissListener(null);
                    floatingDialog.dismiss();
                }
            });

            floatingDialog.show();
            return false;
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        FooApp.mainHandler.removeCallbacks(showPermissionRunnable);
    }
}
