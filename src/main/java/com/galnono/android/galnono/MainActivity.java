/*
 * Launcher entry that decides at start where the user goes: permission settings, the permission
 * request screen, a direct service start, or an in-activity guide. onCreate runs a chain of early
 * exits: lite build, theme extra, monkey tag, disabled flag and missing lock permission. It then
 * reads the stored and current version codes. Next it either shows the user agreement, whose
 * accept button calls routeStartup, or calls routeStartup directly. routeStartup and
 * ensurePermissions share the permissionRequested and finishRequested flags, and finishRequested
 * decides in onDestroy whether the daily check runs. While the guide is shown, a HomeKeyMonitor
 * stores home and recent-apps presses as flag bits in settings.
 */
package com.galnono.android.galnono;

import app.util2.AndroidVersion;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.accessibility.AccessServiceManager;
import app.accessibility.PermissionUtils;
import app.analytics.BaseAnalytics;
import app.notify.NotificationWrapper;
import app.permission2.PermissionManager;
import app.theme.ThemeManager2;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;

import com.galnono.android.AppSettings2;
import com.galnono.android.BootReceiverMainui;
import com.galnono.android.ConfigMigrator;
import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.LocalSocketService;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvprocess.BootReceiverFV;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.FloatWindowPermsReceiver;
import com.galnono.android.galnono.guide.GuideActivityBase;
import com.galnono.android.galnono.guide.GuideStep;
import com.galnono.android.galnono.guide.PermissionRequestActivity;
import com.galnono.android.galnono.guide.PermissionSettingsActivity;
import com.galnono.android.galnono.guide.newstyle.MainGuideUI2;

import galnono.ads.AdConfigManager;

import java.util.Locale;

import accessibility.AccessibilityUtils;

public class MainActivity extends GuideActivityBase {
    private GuideStep guideView;
    private Looper looper = null;
    private boolean finishRequested = false;

    private WindowManager windowManager;
    private View overlayView;

    /**
     * Both conditions must hold: the lowest bit of PermissionUtils' state and PermissionManager
     * reporting every permission granted.
     */
    private boolean hasOverlayPermission() {
        return (PermissionUtils.getPermissionState() & 1) != 0
                && PermissionManager.getInstance().isAllGranted();
    }

    /**
     * permissionRequested blocks the home-key handler from acting once a request screen was
     * launched; guideDone makes that handler call ensurePermissions only once.
     */
    private boolean permissionRequested = false;
    private boolean firstLaunch = false;
    private boolean guideDone = false;
    /**
     * startCount mirrors main_start_count and counts only non-forced launches; previousVersion and
     * currentVersion are filled in onCreate just before routeStartup reads them.
     */
    private int startCount = 0;
    private boolean forceGuide = false;
    private int previousVersion = 0;
    private int currentVersion = 0;
    private HomeKeyMonitor guideAnimHelper = null;
    long startTimeMillis;

    private static final String EXTRA_FORCE_GUIDE = "FORCE_GUIDE";


    /**
     * Reads the stored startup page, default 2. Each branch below either hands off and finishes,
     * or falls through to show the guide.
     */
    private void routeStartup() {
        int startupPage = AppSettings2.getInstance().getIntPref("startup_page", 2);

        // From N_MR1 on, a known intent action overrides the stored page: GUIDE gives 1, HOMEPAGE
        // 2, SETTING 3 and PERM_SETTING 4; any other action keeps the stored value.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N_MR1) {
            if ("com.galnono.android.intent.START_TO_GUIDE".equals(getIntent().getAction()))
                startupPage = 1;
            else if ("com.galnono.android.intent.START_TO_HOMEPAGE".equals(getIntent().getAction()))
                startupPage = 2;
            else if ("com.galnono.android.intent.START_TO_SETTING".equals(getIntent().getAction()))
                startupPage = 3;
            else if ("com.galnono.android.intent.START_TO_PERM_SETTING".equals(getIntent().getAction()))
                startupPage = 4;
        }

        // previousVersion is 0 only when no galnonoVersion was stored before, so this is the first
        // launch. onCreate must read it before calling here.
        if (previousVersion == 0) {
            firstLaunch = true;
            ConfigMigrator.getInstance().markAllMigrated();
            if (AndroidVersion.isQOrLater()) {
                AppSettings2.getInstance().setBooleanPref("androidQ_install", true);
                AndroidVersion.androidQInstalled = true;
            }
            AppSettings2.getInstance().setLongPref("recomm_check_timestamp", System.currentTimeMillis());
        } else {
            // Set on every launch after the first, including ones with an unchanged version.
            AppSettings2.getInstance().setBooleanPref("galnonoUpdateUser",true);
        }

        // Page 4 goes straight to the permission settings screen in a new task unless the guide is
        // forced.
        boolean showPermGuide = startupPage == 4;
        boolean guideFinished = AppSettings2.getInstance().getBoolean("guide_full_played", false);

        if (!forceGuide && showPermGuide) {
            Intent intent = new Intent(MainActivity.this, PermissionSettingsActivity.class);
            intent.putExtra("from_main_setting", true);
            intent.putExtra("reopen_main_ui", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            MainActivity.this.finish();
            return;
        }

        final boolean overlayGranted = hasOverlayPermission();
        // On an unchanged version without the window permission, a permission request (passing
        // Boolean.FALSE) replaces this activity, and finishRequested suppresses the daily check in
        // onDestroy.
        if (!forceGuide && previousVersion == currentVersion && !overlayGranted) {
            permissionRequested = true;
            PermissionRequestActivity.startPermissionActivity(MainActivity.this, ResourceUtil.getString(R.string.icon_setting_show_float),
                Boolean.FALSE, 1, false);
            finishRequested = true;
            MainActivity.this.finish();
            return;
        }

        // Launches that are not forced, are not for page 1 and keep the same version start the
        // service and finish. For example, page 3 calls startGalnoNoWithOptions(context, false,
        // true, true), while page 0 starts nothing.
        if (startupPage != 1 && !forceGuide && previousVersion == currentVersion) {
            if (overlayGranted) {
                if (startupPage != 0) {
                    PermissionSettingsActivity.startGalnoNoWithOptions(FooApp.context,
                            startupPage == 2,
                            true, startupPage == 3);
                }
            } else {
                permissionRequested = true;
                PermissionRequestActivity.startPermissionActivity(MainActivity.this, ResourceUtil.getString(R.string.icon_setting_show_float),
                    null, 1, false);
                finishRequested = true;
            }

            MainActivity.this.finish();
            return;
        }

        // The same-version cases all returned above, so this branch runs only after a version
        // change. If ensurePermissions returns false it has already launched the request screen
        // and finished, so nothing more is done here.
        if (guideFinished && !forceGuide && startupPage != 1) {
            if (ensurePermissions(false)) {
                MainActivity.this.finish();
                return;
            }


        } else {
            // Show the guide; its next button finishes only once the window permission is granted.
            guideView = createGuideView();
            guideView.setOnNextClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishIfPermitted();
                }
            });
            MainActivity.this.setContentView(guideView.getContentView());
            if (AndroidVersion.getSdkInt() != Build.VERSION_CODES.O)
               setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Both handlers first point at the main thread; the worker thread below replaces
            // workHandler with its own once it runs, so work posted before that runs on the main
            // thread.
            FooApp.workHandler = FooApp.mainHandler = new Handler();
            // On a first launch the daily check runs here synchronously with true; onDestroy runs
            // it later with false on a background thread.
            if (previousVersion == 0) {
                DailyCheck.runDailyCheck(true);
            }

            // Report the result of the last version check
            int lastStatus = AppSettings2.getInstance().getIntPref("lastVerCheckResult", 0);
            if (lastStatus != 0 && lastStatus != 12) {
                VersionStatusHandler.handleStatus(MainActivity.this, lastStatus);
            }

            // Worker thread with its own Looper; the looper is kept so onDestroy can quit it.
            Thread thread = new Thread() {
                public void run() {
                    Looper.prepare();
                    FooApp.workHandler = new Handler();
                    looper = Looper.myLooper();
                    Looper.loop();
                }
            };

            thread.start();

            startGuideAnimation();

            // On Smartisan devices, while st_count is still 0 and drawing overlays is not allowed,
            // a 1x1 non-focusable overlay view is added; onStop removes it.
            if (DeviceUtils.isSmartisan() && AppSettings2.getInstance().getIntPref("st_count", 0) == 0) {
                if (!PermissionUtils.canDrawOverlay(this)) {
                    windowManager = getWindowManager();
                    overlayView = new View(this);
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
                            AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);

                    AndroidUtils.addViewToWindow(windowManager, overlayView, params);
                }
            }
        }
    }

    private GuideStep createGuideView() {
        // Sets bit 29 of guide_anim_played_flag; the home-key handler sets bits 28, 26 or 25 of
        // the same key.
        AppSettings2.getInstance().setFlagBits("guide_anim_played_flag", (1 << 29));
        return MainGuideUI2.inflate5(MainActivity.this);
    }

    /**
     * The disabled flag is cleared even without the window permission, but true is returned only
     * when the service was started, so onCreate finishes only in that case.
     */
    private boolean handleDisabledGalnono() {
        if (AppSettings2.getInstance().getBoolean("disable_galnono", false)) {
            int startupPage = AppSettings2.getInstance().getIntPref("startup_page", 2);
            AppSettings2.getInstance().setBooleanPref("disable_galnono", false);
            if (hasOverlayPermission()) {
                PermissionSettingsActivity.startGalnoNoWithOptions(FooApp.context,
                        startupPage == 2,
                        true, startupPage == 3);
                return true;
            }
        }
        return false;
    }

    @Override
    public void finish() {
        // The elapsed time since onCreate is stored only once; whichever of finish or the home-key
        // handler runs first writes guide_keep_time.
        if (!AppSettings2.getInstance().hasKey("guide_keep_time")) {
            long keepTime = System.currentTimeMillis() - this.startTimeMillis;
            AppSettings2.getInstance().setLongPref("guide_keep_time", keepTime);
        }

        super.finish();
    }

    @Override
    public void onBackPressed() {
        // While the guide is visible it may consume Back itself; otherwise Back tries to leave
        // through the permission check instead of the default behavior.
        if (guideView != null) {
            if (guideView.getContentView().isShown() && guideView.handleBack()) {
                return;
            }

            finishIfPermitted();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public boolean themeEnable() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate and before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        if (FooApp.isFvLite) {
            finish();
            return;
        }

        // Both boot receivers are enabled only when start-on-boot is on and overlays may be drawn,
        // and they are disabled otherwise.
        if (FooApp.bootEnabled) {
            boolean enabled = AppSettings2.getInstance().getBoolean("start_on_boot_enabled", true) && PermissionUtils.canDrawOverlay(MainActivity.this);
            LogUtil.logDebug("BBB", "onMainActivity, bootStartEnabled: " + enabled);
            AndroidUtils.setComponentEnabledFor(BootReceiverMainui.class, enabled);
            AndroidUtils.setComponentEnabledFor(BootReceiverFV.class, enabled);
        }
        this.startTimeMillis = System.currentTimeMillis();

        FooApp.mainActivityStarted = true;

        Bundle data = getIntent().getExtras();
        if (data != null) {
            forceGuide = data.getBoolean(EXTRA_FORCE_GUIDE, false);
            forceGuide = data.getBoolean(EXTRA_FORCE_GUIDE, false);
            // A theme package extra stores the theme, reloads it and restarts the service with
            // that package. Either way the method returns here, because a false ensurePermissions
            // has already finished the activity.
            String themePkg = data.getString("theme_package_name");
            if (!TextUtils.isEmpty(themePkg)) {
                AppSettings2.getInstance().setStringPref("theme_pkg", themePkg);
                ThemeManager2.getInstance().reloadTheme();

                if (ensurePermissions(false)) {
                    Intent intent = new Intent(this, GalnoNoService.class);
                    intent.putExtra("theme_package_name", themePkg);
                    GalnoNoService.startFooService(this, intent);
                    MainActivity.this.finish();
                    return;
                }
                return;
            }
        }

        // A forced guide launch reads the count without raising it, so only normal launches reach
        // the threshold of 2 used below.
        startCount = AppSettings2.getInstance().getIntPref("main_start_count", 0);
        if (!forceGuide) {
            startCount++;
            AppSettings2.getInstance().setIntPref("main_start_count", startCount);
        }

        // When runtimeTag contains "Monkey" and the permission is held, back/up preferences and
        // gravity 0 are preset and the service starts directly, skipping every later step.
        if (FooApp.runtimeTag != null && FooApp.runtimeTag.contains("Monkey") && hasOverlayPermission()) {
            AppSettings2.getInstance().setBooleanPref("gg_back", true);
            AppSettings2.getInstance().setBooleanPref("gg_up", true);
            AppSettings2.getInstance().setIntPref("float_gravity", 0);
            PermissionSettingsActivity.startGalnoNo(FooApp.context, true, false);
            finish();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The liveness check runs on its own thread; a running service is sent
                // PERMISSION_WINDOW_HIDDEN.
                if (LocalSocketService.isServerAlive("GalnoNoService")) {
                    MainActivity.this.sendBroadcast(new BroadcastIntent("com.galnono.android.intent.PERMISSION_WINDOW_HIDDEN"));
                }
            }
        }).start();

        if (handleDisabledGalnono()) {
            finish();
            return;
        }

        //通知所有的显示的图标，改为预设
        if (AppSettings2.getInstance().getBoolean("global_icon_disabled", false)) {
            // The flag is cleared first, then a CHG_SETTING broadcast names the changed key.
            AppSettings2.getInstance().setBooleanPref("global_icon_disabled", false);
            Intent intent = new BroadcastIntent("com.galnono.android.intent.CHG_SETTING");
            intent.putExtra("galnono_chg_key", "global_icon_disabled");
            sendBroadcast(intent);
        }

        int iconType = AppSettings2.getInstance().getIntPref("curr_global_mode_hide_option", 0);
        LogUtil.logDebug("EEE", "current global hide:" + iconType);
        if (iconType != 0) {
            Intent intent = new BroadcastIntent("com.galnono.android.intent.REFRESH_ICON_TYPE");
            intent.putExtra("curr_global_mode_hide_option", true);
            sendBroadcast(intent);
        }

        // True only on a custom ROM before the agreement was accepted. In that case the icon
        // re-add broadcast is skipped and the agreement dialog runs before routeStartup.
        boolean refreshFloatImmediately = AndroidUtils.isCustomRom() && !AppSettings2.getInstance().getBoolean("policy_dlg_shown", false);

        if (!refreshFloatImmediately) {
            Intent intent = new BroadcastIntent("com.galnono.android.intent.REFRESH_ICON_TYPE");
            intent.putExtra("readd_icon", true);
            sendBroadcast(intent);
        }

        // Restart the service process if it is not running
        if (startCount >= 2 && !LocalSocketService.isServerAlive("GalnoNoService")) {
            if (hasOverlayPermission()) {
                PermissionSettingsActivity.startGalnoNoWithOptions(FooApp.context, false, true, false);
                // If accessibility was granted before but the lock permission is missing, it is
                // checked again after a 60 ms sleep on this thread. If it is still missing, a
                // request with mode 4 replaces this activity.
                if (AppSettings2.getInstance().getBoolean("accessibility_granted", false)) {
                    if (!AccessServiceManager.hasLockPermission(FooApp.context)) {
                        AndroidUtils.sleepMillis(60);
                        if (!AccessServiceManager.hasLockPermission(FooApp.context)) {
                            PermissionRequestActivity.startPermissionActivity(MainActivity.this, null,
                                Boolean.TRUE, 4, false);
                            finish();
                            return;
                        }
                    }
                }
            }
        }

        // Read after all early exits, since routeStartup depends on both values.
        previousVersion = AppSettings2.getInstance().getIntPref("galnonoVersion", 0);
        currentVersion = AndroidUtils.getVersionCode();

        if (previousVersion != currentVersion) {
            AppSettings2.getInstance().setLongPref("recomm_check_timestamp", System.currentTimeMillis());
            // Storing the current code makes the next launch see equal versions and take the
            // same-version paths in routeStartup.
            AppSettings2.getInstance().setIntPref("galnonoVersion", currentVersion);

            // Upgrades from below 120 reset the startup page to 2. For example, a first launch has
            // previousVersion 0, which is below 120, so page 2 is stored when
            // show_start_page_setting is true.
            if (previousVersion < 120 && AppSettings2.getInstance().getBoolean("show_start_page_setting", true))
                AppSettings2.getInstance().setIntPref("startup_page", 2);
        }

        if (refreshFloatImmediately) {
            showUserAgreement();
        } else
            routeStartup();
    }

    @Override
    protected void onDestroy() {
        stopGuideAnimation();
        if (guideView != null)
            guideView.onDestroy();
        super.onDestroy();

        if (looper != null)
            looper.quit();

        // finishRequested is true when this activity handed off to a permission request or the
        // agreement was declined; the background daily check is skipped in those cases.
        if (!finishRequested) {
            new Thread() {
                public void run() {
                    DailyCheck.runDailyCheck(false);
                }
            }.start();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private boolean resumed = false;

    @Override
    protected void onPause() {
        // resumed tells the home-key handler whether the guide was in the foreground when the key
        // was pressed.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;
        if (guideView != null)
            guideView.onResume();

        // The vivo flag is committed at once rather than left to a later write.
        if (AccessibilityUtils.needsVivoCheck()) {
            AppSettings2.getInstance().setBooleanPref("vivo_check_float", true);
            AppSettings2.getInstance().commit();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (guideView != null)
            guideView.onStop();

        // overlayView and windowManager are set together in routeStartup, so windowManager is
        // non-null here.
        if (overlayView != null)
            AndroidUtils.removeViewImmediateSafe(windowManager, overlayView);

        super.onStop();
    }

    private void startGuideAnimation() {
        // The monitor and its listener are built once; later calls only register it again.
        if (guideAnimHelper == null) {
            guideAnimHelper = new HomeKeyMonitor();
            guideAnimHelper.setListener(new HomeKeyMonitor.HomeKeyListener() {
                @Override
                public void onHomeKey() {
                    // When not resumed, bit 28 is set. When resumed with the guide shown, bit 26
                    // is set if more steps remain and bit 25 on the last step. In every other case
                    // the flag stays 0 and nothing is written.
                    int flag = 0;
                    if (!resumed)
                        flag = (1 << 28);
                    else if (guideView != null && guideView.getContentView().isShown())
                        flag = guideView.hasNext() ? (1 << 26) : (1 << 25);
                    if (flag > 0) {
                        AppSettings2.getInstance().setFlagBits("guide_anim_played_flag", flag);
                    }

                    if (!AppSettings2.getInstance().hasKey("guide_keep_time")) {
                        long keepTime = System.currentTimeMillis() - startTimeMillis;
                        AppSettings2.getInstance().setLongPref("guide_keep_time", keepTime);
                    }

                    // Only before any permission request and only once: with the permission held,
                    // ensurePermissions(true) skips the permission check and starts the service;
                    // without it, a notification is posted if none was posted yet.
                    if (!permissionRequested) {
                       if (!guideDone) {
                            if (hasOverlayPermission()) {
                                guideDone = true;
                                ensurePermissions(true);
                                return;
                            } else if (notificationId == 0) {
                                showFloatNotification();
                            }
                        }
                    }
                }

                @Override
                public void onRecentApps() {
                    // Only presses while the guide is resumed and visible are recorded: bit 19 if
                    // more steps remain, bit 18 on the last step.
                    int flag = 0;
                    if (resumed && guideView != null && guideView.getContentView().isShown()) {
                        flag = guideView.hasNext() ? (1 << 19) : (1 << 18);
                    }
                    if (flag > 0) {
                        AppSettings2.getInstance().setFlagBits("guide_pms_flag", flag);
                    }
                }
            });
        }
        guideAnimHelper.register();
    }

    private void stopGuideAnimation() {
        if (guideAnimHelper != null) {
            guideAnimHelper.unregister();
        }
    }

    /**
     * 0 means no notification was posted; the id from the wrapper is stored so the home-key
     * handler posts at most one.
     */
    int notificationId = 0;
    private void showFloatNotification() {
        NotificationWrapper notification = new NotificationWrapper(FooApp.context, 502);
        notification.setContentText(ResourceUtil.getString(R.string.authorize_floating_windows_permission));
        notification.setTicker(ResourceUtil.getString(R.string.authorize_floating_windows_permission));
        notification.setTitle(ResourceUtil.getString(R.string.app_name));
        notification.setOngoing(true);
        notification.setSmallIcon(R.drawable.foo_icon);
        notification.setNoClear(true);

        // The notification id travels in the intent, so FloatWindowPermsReceiver receives which
        // notification was tapped.
        Intent intent = new Intent(FooApp.context, FloatWindowPermsReceiver.class);
        notificationId = notification.getId();
        intent.putExtra("id", notificationId);
        notification.setContentIntent(intent, false);

        // -2 is the minimum notification priority, applied only from JELLY_BEAN on.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.setPriority(-2);
        }
        notification.update();
    }

    protected void finishIfPermitted() {
        if (ensurePermissions(false)) {
            MainActivity.this.finish();
        }
    }

    /**
     * With requestGranted true the window-permission check is skipped. A false result means a
     * request screen was started and this activity already finished, so callers must not finish
     * again.
     */
    private boolean ensurePermissions(boolean requestGranted) {
        int startupPage = AppSettings2.getInstance().getIntPref("startup_page", 2);

        if (!requestGranted && !hasOverlayPermission()) {
            permissionRequested = true;
            Intent intent = new Intent(MainActivity.this, PermissionRequestActivity.class);
            intent.putExtra("display_flag", 1);
            intent.putExtra("from_guide", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AndroidUtils.startActivitySafe(MainActivity.this, intent);
            finishRequested = true;
            MainActivity.this.finish();
            return false;
        }

        // Starts the service unless the guide was forced; for example, page 2 gives
        // startGalnoNoWithOptions(context, true, true, false).
        if (!forceGuide) {
            PermissionSettingsActivity.startGalnoNoWithOptions(FooApp.context, startupPage == 2,
                    true, startupPage == 3);
        }
        AppSettings2.getInstance().setAutoStart(true);
        return true;
    }

    public void showUserAgreement() {
        // FooPlayerProxy stays disabled until the user accepts; the accept button enables it
        // again.
        AndroidUtils.setComponentEnabled(false, FooPlayerProxy.class.getName());

        String policyUrl;
        // The policy link depends on locale; for other languages the default language code is
        // added as a query parameter.
        if (LocaleUtils.isChineseLocale()) {
            policyUrl = "http://www.policy-host.example/privay-policy-cn/";
        } else {
            policyUrl = "http://www.policy-host.example/policy?lang=" + Locale.getDefault().getLanguage();
        }
        String title = ResourceUtil.getString(R.string.user_agreement);
        String message = ResourceUtil.getFormattedString(R.string.user_agreement_content, ResourceUtil.getString(R.string.app_name),
                "<a href=\"" + policyUrl + "\">" + ResourceUtil.getString(R.string.user_agreement)
                        + "</a>");

        // The message is HTML with a link, and LinkMovementMethod makes that link clickable inside
        // the dialog.
        final MessageDialog dialog = new MessageDialog(this, title, Html.fromHtml(message), null);
        dialog.setMessageMovementMethod(LinkMovementMethod.getInstance());
        dialog.setNegativeButton(ResourceUtil.getString(R.string.user_agreement_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Declining marks finishRequested, so onDestroy skips the daily check.
                finishRequested = true;
                finish();
            }
        });
        dialog.setPositiveButton(ResourceUtil.getString(R.string.user_agreement_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.setComponentEnabled(true, FooPlayerProxy.class.getName());
                // Storing policy_dlg_shown makes later launches skip this dialog. Ad config and
                // analytics are initialised only after acceptance, before routing continues.
                AppSettings2.getInstance().setBooleanPref("policy_dlg_shown", true);
                dialog.dismiss();
                AdConfigManager.init(FooApp.context);
                BaseAnalytics.initWithKey(FooApp.context, false, "play");
                routeStartup();
            }
        });
        // With both outside taps and cancel disabled, one of the two buttons must be pressed.
        dialog.setEnableOutsideDismiss(false);
        dialog.setCancelable(false);
        dialog.show();
    }
}
