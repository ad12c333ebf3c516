/*
 * Hosts the app's floating-window UI full-screen inside this activity instead of as system
 * overlays. onCreate either builds the UI at once or, on a custom ROM before the policy flag is
 * stored, shows a user agreement whose accept button builds it. initMainUi installs a window
 * plugin that puts floating windows into the main window and records them in a newest-first panel
 * list. Back handling walks that list before asking the main view. After setup it posts a network
 * check and a permission prompt, and the initialized flag gates the ad and storage work in onPause
 * and onResume.
 */
package com.galnono.android.galnono;

import app.util2.AndroidVersion;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import galnono.ads.AdConfigManager;
import galnono.ads.Analytics;
import app.cast.CastManager2;
import app.view.Checker;
import torririx.TorriRix;
import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;
import app.permission2.PermissionRequestDialog;
import app.plugin.action.ActionPlugin;
import app.accessibility.PermissionUtils;
import app.theme.ThemeManager2;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ArrayUtils;
import app.util2.DisplayUtil;
import app.util2.LocaleUtils;
import app.util2.NetworkUtil;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.StoragePermissionUtil;
import app.model.FloatWindow;
import app.model.WindowPlugin;
import app.model.WindowRegistry;

import com.galnono.android.AppSettings2;
import com.galnono.android.FVWebviewActivity;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvprocess.UsageStatManager;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.FooMainWndUI;
import com.galnono.android.keywords.KeywordList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FVFileActivity extends ImageSizeUtilsBase {
    /**
     * Names for which the checker installed by setupChecker reports isSupported as false.
     */
    private static String[] unsupportedNames = {"Workflow", "guide"};

    /**
     * Consulted by the checker's isExcluded; it mixes literal names with action keys that
     * ActionPlugin.toActionKey builds from numeric ids.
     */
    private static String[] excludedNames = {
            "guide", "note", "weather", ActionPlugin.toActionKey(15), ActionPlugin.toActionKey(17), ActionPlugin.toActionKey(55),
            ActionPlugin.toActionKey(54), ActionPlugin.toActionKey(57), ActionPlugin.toActionKey(35)
    };

    /**
     * FloatWindow views added through the window plugin, newest at index 0. onBeforeAdd inserts
     * them, and onWindowUpdated, onWindowRemoved and handleBackPressed remove them.
     */
    private List panels;
    /**
     * Assigned by ensureFloatPermission; while it is non-null, later calls do not create a second
     * dialog.
     */
    private PermissionRequestDialog permissionDialog;
    private Handler handler;
    private FooMainWndUI mainWnd;
    /**
     * Set to true as the last step of initMainUi. Until then onPause and onResume skip ad and
     * storage work, for example while the user agreement is still open.
     */
    private boolean initialized;
    /**
     * Resolved once when the class loads, so the strings follow the locale in effect at that
     * moment; the fourth entry joins two strings with a slash.
     */
    private static String[] menuTitles = {
            ResourceUtil.getString(R.string.demo),
            ResourceUtil.getString(R.string.custom_task),
            ResourceUtil.getString(R.string.search_keywords),
            ResourceUtil.getString(R.string.screenshot) + "/" + ResourceUtil.getString(R.string.screenrecorder),
            ResourceUtil.getString(R.string.action),
            ResourceUtil.getString(R.string.widget)
    };

    // Accessors used by the anonymous inner classes.
    static List accessPanels(FVFileActivity x0) { return x0.panels; }
    static PermissionRequestDialog accessPermissionDialog(FVFileActivity x0) { return x0.permissionDialog; }
    static FooMainWndUI accessMainWnd(FVFileActivity x0) { return x0.mainWnd; }
    static void accessCheckNetwork(FVFileActivity x0) { x0.checkNetwork(); }
    static void accessEnsureFloatPermission(FVFileActivity x0) { x0.ensureFloatPermission(); }
    static void accessRefreshStorageAccess(FVFileActivity x0) { x0.refreshStorageAccess(); }
    static void accessInitMainUi(FVFileActivity x0) { x0.initMainUi(); }
    static boolean accessHandleBackPressed(FVFileActivity x0) { return x0.handleBackPressed(); }

    static String[] accessUnsupportedNames() { return unsupportedNames; }
    static String[] accessExcludedNames() { return excludedNames; }

    /**
     * new Handler() binds to the looper of the thread that constructs the activity.
     */
    public FVFileActivity() {
        this.panels = new ArrayList();
        this.handler = new Handler();
        this.initialized = false;
    }

    /**
     * Does nothing during a monkey test run. Otherwise, once the async check reports back, it
     * posts work to FooApp.mainHandler whatever the hasNetwork value is. Outside e-ink mode, that
     * work shows the plugin info and reloads the home view.
     */
    private void checkNetwork() {
        if (!ActivityManager.isUserAMonkey()) {
            NetworkUtil.checkInternetAsync(new NetworkUtil.ResultCallback2() {
                @Override
                public void onResult(boolean hasNetwork) {
                    Handler handler = FooApp.mainHandler;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (!AppSettings2.getInstance().isEInkMode()) {
                                TorriRix.getPluginInfo(FooApp.context).setVisible(true);
                                FVMainUIService.getInstance().mainView.reloadHome();
                            }
                        }
                    };
                    handler.post(runnable);
                }
            });
        }
    }

    /**
     * Called for the launch intent from initMainUi and for later intents from onNewIntent. A
     * start_from extra is matched case-insensitively against three routes, and any other value is
     * ignored. A theme package extra is considered only if it is non-empty and differs from the
     * current theme package.
     */
    private void handleIntent(Intent intent) {
        String startFrom = intent.getStringExtra("start_from");
        if (startFrom != null) {
            if (startFrom.equalsIgnoreCase("player_proxy")) {
                // true ^ FooApp.active is a negation, so true is passed exactly when the app is
                // not marked active.
                FooPlayerProxy.openIntentWithTarget(intent, true ^ FooApp.active);
            } else if (startFrom.equalsIgnoreCase("shortcut_proxy")) {
                ShortcutProxyActivity.handleIntent(this, intent);
            } else if (startFrom.equalsIgnoreCase("web_search")) {
                FooWebSearchActivity.dispatchQuery(intent);
            }
        }
        String pkg = intent.getStringExtra("theme_package_name");
        if (!TextUtils.isEmpty(pkg) && !pkg.equals(AppSettings2.getInstance().getThemePackage())) {
            // A package with a version code below 136 is never stored. If the service is running,
            // e-ink mode is turned off and a settings view is shown. The return skips the save
            // either way.
            if (PackageUtils.getVersionCode(FooApp.context.getPackageManager(), pkg) < 136) {
                if (FVMainUIService.getInstance() != null) {
                    AppSettings2.getInstance().setEInkMode(false);
                    FVMainUIService.getInstance().mainView.showSettingsType(false, false, 601);
                }
                return;
            }
            // On this path e-ink mode is cleared and the package is saved under theme_pkg before
            // any reload, so the reload sees the new theme.
            AppSettings2.getInstance().setEInkMode(false);
            AppSettings2.getInstance().setStringPref("theme_pkg", pkg);
            if (FVMainUIService.getInstance() != null) {
                FVMainUIService.getInstance().reloadUI(false, false, false);
            }
        }
    }

    /**
     * Acts only when some required permission is missing and no dialog exists yet. The dialog's
     * result callback and its cancel button share the flag array below.
     */
    private void ensureFloatPermission() {
        if (!PermissionManager.getInstance().isAllGranted() && this.permissionDialog == null) {
            // Set once the exit hint has been shown, so a second cancel finishes the activity.
            final boolean[] flag = {false};
            this.permissionDialog = PermissionManager.getInstance().showRequestDialog(
                    PermissionManager.getRequiredPermissions(), new PermissionCallback() {
                @Override
                public void onResult(HashMap results) {
                    // While any permission is still missing, the dialog stays open. App settings
                    // are opened only when isPermanentlyDenied holds.
                    if (!PermissionManager.getInstance().isAllGranted()) {
                        if (isPermanentlyDenied(PermissionManager.getRequiredPermissions())) {
                            PermissionUtils.openAppSettings(FVFileActivity.this,
                                    FVFileActivity.this.getPackageName());
                        }
                        return;
                    }
                    // Reached only once everything is granted. Home is reloaded only when
                    // promptAllFilesAccess returns false. The network check and usage stats then
                    // start, the same steps initMainUi posts.
                    FVFileActivity.accessPermissionDialog(FVFileActivity.this).dismiss();
                    if (!StoragePermissionUtil.promptAllFilesAccess(FooApp.uiCreator, null,
                            null)) {
                        FVMainUIService.getInstance().mainView.reloadHome();
                    }
                    FVFileActivity.accessCheckNetwork(FVFileActivity.this);
                    UsageStatManager.start();
                }
            }, false, null, this, FooApp.uiCreator, null, false, null);
            // The first press only shows the exit hint and sets the flag. Any later press,
            // including one forwarded from the hint, dismisses the dialog and finishes the
            // activity.
            this.permissionDialog.setNegativeButton(R.string.button_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!flag[0]) {
                        flag[0] = true;
                        final MessageDialog dialog = new MessageDialog(FVFileActivity.this,
                                ResourceUtil.getString(
                                        R.string.action_hint),
                                ResourceUtil.getString(
                                        R.string.perms_float_window_exit_hint),
                                FooApp.uiCreator);
                        // "Set" forwards to the permission dialog by simulating a click on its
                        // positive button.
                        dialog.setPositiveButton(ResourceUtil.getString(R.string.action_set),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        FVFileActivity.accessPermissionDialog(
                                                FVFileActivity.this).getPositiveButton()
                                                .callOnClick();
                                    }
                                });
                        // "Exit" simulates a click on the permission dialog's cancel button. Since
                        // the flag is already true, that click takes the dismiss-and-finish path.
                        dialog.setNegativeButton(R.string.button_exit, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                FVFileActivity.accessPermissionDialog(
                                        FVFileActivity.this).getNegativeButton()
                                        .callOnClick();
                            }
                        });
                        dialog.show();
                        return;
                    }
                    FVFileActivity.accessPermissionDialog(FVFileActivity.this).dismiss();
                    FVFileActivity.this.finish();
                }
            });
        }
    }

    /**
     * Runs from onResume once initialized, and straight after the agreement is accepted. Ads
     * resume and the main view refreshes if it exists. A full reload and AndroidVersion.recheck
     * happen only when updateStorageAccessState returns true.
     */
    private void refreshStorageAccess() {
        AdConfigManager.getInstance().resumeAds();
        if (!(FVMainUIService.getInstance() == null
                || FVMainUIService.getInstance().mainView == null)) {
            FVMainUIService.getInstance().mainView.refresh();
        }
        if (StoragePermissionUtil.updateStorageAccessState()) {
            if (FVMainUIService.getInstance() != null) {
                FVMainUIService.getInstance().reloadUIAndNotify(false, false, false, true);
            }
            AndroidVersion.recheck();
        }
    }

    /**
     * setupWindowCallbacks runs first, so the FooApp globals, the checker and the window plugin
     * are set before startInProcess starts the service. mainWnd is read only after that start.
     */
    private void initMainUi() {
        setupWindowCallbacks();
        KeywordList.init(this);
        StoragePermissionUtil.syncStorageAccessState();
        FVMainUIService.startInProcess(this);
        FVMainUIService.getInstance().windowAdded = true;
        this.mainWnd = FVMainUIService.getInstance().mainWindow;
        // The origin is 0,0, and -1 is the MATCH_PARENT value, so the main window fills the
        // activity.
        WindowManager.LayoutParams lp = this.mainWnd.wndParams;
        lp.x = 0;
        lp.y = 0;
        lp.width = -1;
        lp.height = -1;
        // When nothing consumes a back press from the main window, the activity finishes. The same
        // result is returned to the window.
        this.mainWnd.setBackClickListener(new FloatWindow.BackClickListener() {
            @Override
            public boolean onBackPressed() {
                boolean ret = FVFileActivity.accessHandleBackPressed(FVFileActivity.this);
                if (!ret) {
                    FVFileActivity.this.finish();
                }
                return ret;
            }
        });
        this.mainWnd.setAdjustSizeIconVisibility(false);
        this.mainWnd.setBackground(ResourceUtil.getDrawable(R.drawable.cb_content_bg));
        // A view can have only one parent, so setContentView would throw if the window were still
        // attached elsewhere.
        ViewGroup p = (ViewGroup) this.mainWnd.getParent();
        if (p != null) {
            p.removeView(this.mainWnd);
        }
        ThemeManager2.applyWindowInsetsPadding(this, this.mainWnd);
        setContentView(this.mainWnd);
        ThemeManager2.applyTransparentSystemBars(this);
        FooApp.active = true;
        FVMainUIService.getInstance().mainView.setBackground(null);
        // Posted rather than run inline, so the check starts after the current main-thread work
        // such as this layout pass.
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                FVFileActivity.accessCheckNetwork(FVFileActivity.this);
                UsageStatManager.start();
            }
        });
        // FooApp.notVivo becomes the negation of a case-insensitive match of FooApp.storeName
        // against a fixed name.
        FooApp.notVivo = true ^ FooApp.storeName.equalsIgnoreCase("vivo");
        // Global ad setup runs only when the manager is not ready, while the per-activity
        // initialize runs on every call.
        if (!AdConfigManager.getInstance().isReady()) {
            AdConfigManager.init(getApplicationContext());
        }
        AdConfigManager.getInstance().initialize(this);
        Analytics.getInstance().logEvent2("app_open", null);
        handleIntent(getIntent());
        // Posted to the same handler after the network runnable, so the permission prompt runs
        // after it.
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                FVFileActivity.accessEnsureFloatPermission(FVFileActivity.this);
            }
        });
        this.initialized = true;
    }

    /**
     * Walks panels from newest to oldest. The first panel whose handleBack returns true consumes
     * the press. A panel that returns false is dropped from the list but not from the view.
     * Example: with [A, B], if A returns false and B returns true, A is removed, the list becomes
     * [B] and the result is true. When the list empties, the main view decides.
     */
    private boolean handleBackPressed() {
        while (!this.panels.isEmpty()) {
            if (((FloatWindow) this.panels.get(0)).handleBack()) {
                return true;
            }
            this.panels.remove(0);
        }
        return FVMainUIService.getInstance().mainView.handleBack();
    }

    /**
     * Marks the app globally as embedded and in float-window mode, and points FooApp.fileActivity
     * and FVWebviewActivity.instance at this activity.
     */
    private void setupWindowCallbacks() {
        FooApp.fileActivity = this;
        FooApp.mainEnabled = false;
        FooApp.embeddedMode = true;
        FooApp.inFloatWindow = true;
        setupChecker();
        FVWebviewActivity.instance = this;
        // Floating windows are hosted inside this activity's main view instead of the window manager.
        FooApp.windowPlugin = new WindowPlugin() {
            @Override
            public boolean onBeforeAdd(WindowManager wm, View view,
                                       WindowManager.LayoutParams params) {
                // Detaches the view from any old parent and adds it to the main window with the
                // caller's params. Only FloatWindow views go into panels, at the front. Returning
                // true is passed back to the caller.
                AndroidUtils.removeFromParent(view);
                FVFileActivity.accessMainWnd(FVFileActivity.this)
                        .addView(view, params);
                if (view instanceof FloatWindow) {
                    FVFileActivity.accessPanels(
                            FVFileActivity.this).add(0, (FloatWindow) view);
                }
                return true;
            }

            @Override
            public void onHide() {
                // onHide removes this plugin from WindowRegistry, and onDetached adds it back.
                WindowRegistry.unregister(this);
            }

            @Override
            public void onAlphaChanged(int alpha) {
                // The int received is passed unchanged as the requested screen orientation.
                FVFileActivity.this.setRequestedOrientation(alpha);
            }

            @Override
            public void onAttached(FloatWindow window) {
                // From API 28 (P) the cutout mode is written into the window attributes first. The
                // fullscreen flag is then set and the layout-fullscreen bit is OR-ed into the
                // existing visibility bits. Any exception is printed and not rethrown.
                try {
                    if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.P) {
                        WindowManager.LayoutParams lp =
                                FVFileActivity.this.getWindow().getAttributes();
                        WindowCutout.setCutoutMode(lp, 1);
                        FVFileActivity.this.getWindow().setAttributes(lp);
                    }
                    FVFileActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    View decorView = FVFileActivity.this.getWindow().getDecorView();
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | decorView.getSystemUiVisibility());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onOwnerChanged(FloatWindow window) {
                // Reverses onAttached: it clears the fullscreen flag and masks out only the
                // layout-fullscreen bit, keeping the other visibility bits.
                try {
                    FVFileActivity.this.getWindow()
                            .clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    View decorView = FVFileActivity.this.getWindow().getDecorView();
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() &
                            ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onInteractionChanged(boolean isBack) {
                // true moves the whole task to the back and keeps the activity alive; false
                // finishes it.
                if (isBack) {
                    FVFileActivity.this.moveTaskToBack(true);
                    return;
                }
                FVFileActivity.this.finish();
            }

            @Override
            public void onWindowAdded(WindowManager wm, View view,
                                      WindowManager.LayoutParams params) {
            }

            @Override
            public void onWindowUpdated(WindowManager wm, View view) {
                // Same handling as onWindowRemoved: the view leaves both the main window and
                // panels.
                FVFileActivity.accessMainWnd(FVFileActivity.this)
                        .removeView(view);
                FVFileActivity.accessPanels(
                        FVFileActivity.this).remove(view);
            }

            @Override
            public void onShow() {
                // Reapplies the transparent bars and restores the main window background that
                // initMainUi first set.
                ThemeManager2.applyTransparentSystemBars(FVFileActivity.this);
                FVFileActivity.accessMainWnd(FVFileActivity.this).setBackground(ResourceUtil.getDrawable(R.drawable.cb_content_bg));
            }

            @Override
            public void onWindowRemoved(WindowManager wm, View view) {
                FVFileActivity.accessMainWnd(FVFileActivity.this)
                        .removeView(view);
                FVFileActivity.accessPanels(
                        FVFileActivity.this).remove(view);
            }

            @Override
            public void onDetached() {
                WindowRegistry.register(this);
            }

            @Override
            public int getPriority() {
                return DisplayUtil.getStatusBarHeight(FooApp.context);
            }
        };
    }

    /**
     * isSupported is false only for names in unsupportedNames. isExcluded returns true when the
     * name is not in excludedNames.
     */
    private void setupChecker() {
        FooApp.checker = new Checker() {
            @Override
            public boolean isSupported(String name) {
                return !ArrayUtils.contains(FVFileActivity.accessUnsupportedNames(),
                        name);
            }

            @Override
            public boolean isExcluded(String name) {
                return !ArrayUtils.contains(FVFileActivity.accessExcludedNames(),
                        name);
            }
        };
    }

    /**
     * Falls back to the default behaviour, which finishes the activity, only when no panel and not
     * the main view consumed the press.
     */
    @Override
    public void onBackPressed() {
        if (!handleBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Forwards the change to the service only while it exists.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (FVMainUIService.getInstance() != null) {
            FVMainUIService.getInstance().onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The policy dialog must be accepted once before the main UI starts.
        if (!AndroidUtils.isCustomRom() || AppSettings2.getInstance()
                .getBoolean("policy_dlg_shown", false)) {
            // On a ROM that is not custom, the agreement is never shown. Casts are stopped only on
            // this direct path, not when the UI is built from the agreement's accept button.
            initMainUi();

            CastManager2.getInstance().stopAll();
            return;
        }
        showUserAgreement();
    }

    @Override
    protected void onDestroy() {
        // Ads are restarted and pending service requests cleared before the framework's teardown.
        AdConfigManager.getInstance().startAds();
        if (FVMainUIService.getInstance() != null) {
            FVMainUIService.getInstance().clearRequests();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later intents go through the same routing as the launch intent that initMainUi handled.
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        // Skipped until initMainUi has finished, matching the guard in onResume.
        if (this.initialized) {
            AdConfigManager.getInstance().pauseAds();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume comes before the agreement is accepted, so the accept button calls
        // refreshStorageAccess itself.
        if (this.initialized) {
            FooApp.active = true;
            refreshStorageAccess();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Chooses the policy page by locale: a Chinese locale gets one fixed page, and other locales
     * get a page whose lang query is the default locale's language code. The link is placed as an
     * HTML anchor in the formatted text, and LinkMovementMethod makes it clickable. Cancel
     * finishes the activity. Accept stores the flag, builds the UI and refreshes storage.
     */
    public void showUserAgreement() {
        String m;
        if (LocaleUtils.isChineseLocale()) {
            m = "http://www.app-vendor.example/privay-policy-cn/";
        } else {
            m = "http://www.app-vendor.example/policy?lang=" + Locale.getDefault().getLanguage();
        }
        String url = m;
        String title = ResourceUtil.getString(R.string.user_agreement);
        final MessageDialog dialog = new MessageDialog(this, title, Html.fromHtml(ResourceUtil
            .getFormattedString(R.string.user_agreement_content, ResourceUtil.getString(R.string.app_name),
                "<a href=\"" + url + "\">" + ResourceUtil.getString(R.string.user_agreement) + "</a>")),
                null);
        dialog.setMessageMovementMethod(LinkMovementMethod.getInstance());
        dialog.setNegativeButton(ResourceUtil.getString(R.string.user_agreement_cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        FVFileActivity.this.finish();
                    }
                });
        dialog.setPositiveButton(ResourceUtil.getString(R.string.user_agreement_ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppSettings2.getInstance().setBooleanPref("policy_dlg_shown", true);
                        dialog.dismiss();
                        FVFileActivity.accessInitMainUi(FVFileActivity.this);
                        FVFileActivity.accessRefreshStorageAccess(FVFileActivity.this);
                    }
                });
        // With outside taps disabled, only the two buttons can close the dialog, so one of them
        // always runs.
        dialog.setEnableOutsideDismiss(false);
        dialog.show();
    }
}
