/*
 * Hosts a video library screen inside an activity and moves the video player between that activity
 * and a system overlay window. onCreate either shows a user agreement dialog or calls initUi.
 * initUi installs process-wide hooks in initGlobals, builds the main window in createMainUI, opens
 * any video named by the launch intent, and posts a permission check. The WindowPlugin installed
 * in initGlobals decides for every added window whether it becomes an overlay, a direct
 * window-manager view or a child of mainWindowUI. The flags moveToBackOnExit, paused and
 * pendingRunnable, together with the lifecycle callbacks, coordinate switching between floating
 * and full-screen playback.
 */
package com.galnono.android.galnono;

import app.util2.AndroidVersion;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FVWebviewActivity;
import com.galnono.android.HighlightView;
import com.galnono.android.fooclasses.BaseActivity;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvprocess.UsageStatManager;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.settings.FooSettingTheme;
import com.galnono.android.galnono.settings.FooSettingVideoPlayer;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import com.galnono.android.galnono.ui.FooPluginWndUI;
import com.galnono.android.galnono.videoeditor.VideoEditorPanel;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.plugin.PluginMenuItem.ActionCallback;
import com.galnono.android.widget.mediaplayer.ijkplayer.JIKMediaPlayerCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.accessibility.PermissionUtils;
import app.plugin.action.ActionPlugin;
import galnono.ads.AdConfigManager;
import galnono.ads.Analytics;
import app.cast.CastManager2;
import app.permission3.PermissionChecker;
import app.item.FileItem2;
import callback.DismissListener2;
import torririx.TorriRix;
import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;
import app.permission2.PermissionRequestDialog;
import player.AbstractPlayer;
import app.theme.ThemeLayoutInflater;
import app.theme.ThemeManager2;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ArrayUtils;
import app.util2.DeviceUtils;
import app.util2.DisplayUtil;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.NetworkUtil;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.StoragePermissionUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import video.VideoPlugin;
import app.videoedit.VideoPanelManager;
import video.player.VideoPlayerPlugin;
import app.view.Checker;
import app.view.PageView;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.model.WindowPlugin;
import app.model.WindowRegistry;

public class FVVideoPlayerActivity extends BaseActivity {

    /**
     * The activity that most recently finished initUi; the next initUi dismisses the windows this
     * one still holds, so they do not outlive it.
     */
    private static FVVideoPlayerActivity instance;

    /**
     * Tab ids for which the Checker installed in initFileFilter answers false from isSupported.
     */
    private static String[] hiddenTabNames = {"Workflow", "guide"};
    /**
     * Action names looked up by the Checker installed in initFileFilter.
     */
    private static String[] hiddenToolNames = {"guide", "note", "weather", ActionPlugin.toActionKey(15), ActionPlugin.toActionKey(17),
            ActionPlugin.toActionKey(55), ActionPlugin.toActionKey(54),
            ActionPlugin.toActionKey(57), ActionPlugin.toActionKey(35)};

    private static String[] categoryTitles = null;

    static {
        // Resolved once when the class is loaded, so these titles keep the strings of the locale
        // that was active at that moment.
        categoryTitles = new String[]{
                ResourceUtil.getString(R.string.demo),
                ResourceUtil.getString(R.string.custom_task),
                ResourceUtil.getString(R.string.search_keywords),
                ResourceUtil.getString(R.string.screenshot) + "/" + ResourceUtil.getString(R.string.screenrecorder),
                ResourceUtil.getString(R.string.action),
                ResourceUtil.getString(R.string.widget),};

    }

    /**
     * The full-screen window used as the content view; createMainUI replaces it on every rebuild,
     * so references to an older instance go stale.
     */
    private FooFloatWndUI mainWindowUI;
    /**
     * FloatWindows hosted inside mainWindowUI, newest first because onBeforeAdd inserts at index
     * 0; handleBackPressed offers back presses starting from index 0.
     */
    private List pendingDialogs = new ArrayList();
    private Handler handler = new Handler();
    /**
     * True while the player runs as a system overlay; back and the close action then move the task
     * to the back instead of finishing, and removing the floating window clears it.
     */
    private boolean moveToBackOnExit = false;
    /**
     * Set in onPause and cleared in resumeWindows; while it is true, switching the player to full
     * screen relaunches the activity instead of re-adding the view at once.
     */
    private boolean paused = false;
    /**
     * Work deferred to the next resumeWindows, used to finish a switch to full screen after the
     * activity has been brought back to the front.
     */
    private Runnable pendingRunnable = null;
    /**
     * The last floating player window seen by onBeforeAdd; isFloatingUI treats it as floating even
     * after its plugin changes.
     */
    private FooFloatWndUI secondaryWindowUI = null;
    /**
     * Set when a view intent starts overlay playback; onStart then sends the task to the back
     * once.
     */
    private boolean moveBackOnStart = false;
    /**
     * Set when a view intent plays inside the activity; the task is sent back to the background
     * later, when the player window is removed or goes floating.
     */
    private boolean returnToBackground = false;
    private boolean fromGalnono = false;
    /**
     * Only cleared in the shown code; when set, resumeWindows runs checkFloatPermission.
     */
    private boolean pendingPermissionCheck = false;
    /**
     * Guards onPause and onResume until initUi has run, which is deferred while the user agreement
     * dialog is open.
     */
    private boolean created = false;
    /**
     * Marks a theme change requested by an intent, so the theme listener rebuilds the UI without
     * also opening the theme settings panel.
     */
    private boolean themeUpdated = false;

    private void handleIntent(Intent intent) {
        if (intent == null)
            return;

        String themePackage = intent.getStringExtra("theme_package_name");
        // A theme package is applied only when it differs from the stored one, which avoids a
        // reload and rebuild on every relaunch with the same extra.
        if (!TextUtils.isEmpty(themePackage) && !themePackage.equals(AppSettings2.getInstance().getThemePackage())) {
            AppSettings2.getInstance().setStringPref("theme_pkg", themePackage);
            themeUpdated = true;
            ThemeManager2.getInstance().reloadTheme();
        }

        if (intent.getData() != null) {
            moveBackOnStart = false;
            // With overlay permission and the video_fullscreen setting off (it defaults to on),
            // the task goes to the back at once and the player will float; otherwise playback
            // stays in the activity and returnToBackground is set.
            if (PermissionUtils.canDrawOverlay(this) && !AppSettings2.getInstance().getBoolean("video_fullscreen", true)) {
                moveTaskToBack(true);
                moveBackOnStart = true;
            } else {
                returnToBackground = true;
            }

            fromGalnono = intent.getBooleanExtra("fromGalnono", false);

            TypedMap params = new TypedMap();
            String path = intent.getData().toString();
            if (PathUtils2.isContentUri(path))
                path = PathUtils2.toLocalPath(path);
            if (path != null && path.startsWith("file://"))
                path = PathUtils2.removeFileScheme(path);
            params.putValue("url", path != null ? path : intent.getData().toString());
            params.putValue("startByActivity", Boolean.TRUE);
            // The player is opened through the service's main view, so FVMainUIService must
            // already be running; initUi starts it before calling here.
            FVMainUIService.getInstance().mainView.openPlugin("fvvideoplayer", params);
        }
    }

    /**
     * Runs on every resume after initialization and once right after the user agreement is
     * accepted, because that onResume returned early while created was still false.
     */
    private void resumeWindows() {
        paused = false;

        AdConfigManager.getInstance().resumeAds();

        if (FVMainUIService.getInstance() != null && FVMainUIService.getInstance().mainView != null) {
            FVMainUIService.getInstance().mainView.refresh();
        }

        // Runs deferred work only once; this completes a full-screen switch that started while the
        // activity was paused.
        if (pendingRunnable != null) {
            pendingRunnable.run();
            pendingRunnable = null;
        }

        // The floating plugin is resumed unless an editor panel exists and is shown.
        if (secondaryWindowUI != null && secondaryWindowUI.isRefreshable()) {
            if (secondaryWindowUI.getCurrentWindowPlugin() != null) {
                VideoEditorPanel panel = VideoPanelManager.getInstance().getEditorPanel();
                if (panel == null || !panel.isShown())
                    secondaryWindowUI.getCurrentWindowPlugin().onResume();
            }
        }

        // checkFloatPermission clears this flag before it requests permission, so the check runs
        // again only if something has set the flag since.
        if (pendingPermissionCheck)
            checkFloatPermission();
        // When storage access has changed since the last sync, the main window is rebuilt and the
        // service UI reloaded so file lists reflect the new access.
        if (StoragePermissionUtil.updateStorageAccessState()) {
            if (FVMainUIService.getInstance() != null) {
                rebuildUI();
                FVMainUIService.getInstance().reloadUIAndNotify(false, false, false, true);
            }
            AndroidVersion.recheck();
        }

    }

    /**
     * Builds the whole UI in a fixed order: globals, storage state, service start, main window,
     * content view, launch intent, ads, and then a posted permission check. It sets instance and
     * created last, so the lifecycle methods ignore the activity until construction is complete.
     */
    private void initUi() {
        try {
            // Windows left by a previous instance of this activity are dismissed and its list
            // cleared; any exception here is only printed, so setup still continues.
            if (instance != null && (instance.pendingDialogs.size() > 0 || instance.secondaryWindowUI != null)) {
                for (FloatWindow w : (List<FloatWindow>) instance.pendingDialogs) {
                    w.dismiss();
                }
                if (instance.secondaryWindowUI != null)
                    instance.secondaryWindowUI.dismiss();
                instance.pendingDialogs.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The FooApp hooks must be installed before the service starts and windows are added,
        // because window placement is routed through the WindowPlugin they register.
        initGlobals();
        StoragePermissionUtil.syncStorageAccessState();
        // The service must exist before createMainUI, which uses
        // FVMainUIService.getInstance().mainView.
        FVMainUIService.startInProcess(this);
        FVMainUIService.getInstance().windowAdded = true;
        createMainUI();

        // The window is registered with the window manager helper before it becomes the content
        // view, so later window callbacks can recognise it as mainWindowUI.
        com.galnono.android.FooApp.floatWindowManager.addWindow(mainWindowUI);
        ThemeManager2.applyWindowInsetsPadding(this, mainWindowUI);
        mainWindowUI.setBackground(ResourceUtil.getDrawable(R.drawable.cb_content_bg));
        setContentView(mainWindowUI);
        ThemeManager2.applyTransparentSystemBars(this);

        com.galnono.android.FooApp.mainUiVisible = true;

        // Posted, so network checks and usage stats start after initUi returns, not during
        // activity creation.
        com.galnono.android.FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                startBackgroundServices();
                UsageStatManager.start();
            }
        });

        // Handled after the main window exists, because opening the player goes through the
        // service's main view.
        handleIntent(getIntent());
        if (!AdConfigManager.getInstance().isReady())
            AdConfigManager.init(getApplicationContext());
        AdConfigManager.getInstance().initialize(this);
        Analytics.getInstance().logEvent2("app_open", null);

        // Posted so the permission request happens after setup has finished; a failure is printed
        // and does not abort creation.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    checkFloatPermission();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        instance = this;
        created = true;
    }

    /**
     * Offers the back press to pending dialogs from newest to oldest, dropping each one that does
     * not consume it. It then asks the service's main view and finally mainWindowUI, and returns
     * false when no one consumed the press.
     */
    private boolean handleBackPressed() {
        while (!pendingDialogs.isEmpty()) {
            if (((FloatWindow) pendingDialogs.get(0)).handleBack()) {
                return true;
            } else {
                pendingDialogs.remove(0);
            }
        }

        boolean val = FVMainUIService.getInstance().mainView.handleBack();

        if (!val)
            val = mainWindowUI.handleBack();

        return val;
    }

    /**
     * Only a FileToolbarWidget receives the extra menu. Because rebuildUI calls createMainUI,
     * which calls this again, the theme listener below is reinstalled on each rebuild.
     */
    private void addPluginMenus(PageView actionHandler) {
        if (!(actionHandler instanceof FileToolbarWidget)) {
            return;
        }
        List<PluginMenuItem> items = new ArrayList<>();

        // Every theme change rebuilds the UI. A change triggered by an intent only clears
        // themeUpdated; any other change also opens the theme settings panel in the rebuilt
        // window.
        ThemeManager2.getInstance().setThemeChangeListener(new ThemeManager2.ThemeChangeListener() {
            @Override
            public void onThemeChanged() {
                rebuildUI();
                if (themeUpdated) {
                    themeUpdated = false;
                    return;
                }
                FooSettingTheme themeSettings = (FooSettingTheme) ThemeLayoutInflater.from(getBaseContext()).inflate(R.layout.foo_setting_theme, null);
                themeSettings.initViews();
                mainWindowUI.showInternalUI(themeSettings);
                FooSettingTheme.createThemeList(mainWindowUI, null);
            }
        });

        // Looks for the first file picker package and then the second. If neither is installed,
        // both names become null and a dialog offering to download the apps is shown; otherwise a
        // GET_CONTENT picker starts with request code 25, handled in onActivityResult.
        items.add(new PluginMenuItem(ResourceUtil.getString(R.string.action_open_file),
                new ActionCallback() {
                    @Override
                    public void onAction(View actionView, String action) {
                        String pkg = "com.galnono.android.galnono";
                        String className = "com.galnono.android.galnono.FVFilePickerActivity";
                        if (!PackageUtils.isPackageInstalled(FVVideoPlayerActivity.this, pkg)) {
                            pkg = "com.galnono.android.galnono.fvfile";
                            if (!PackageUtils.isPackageInstalled(FVVideoPlayerActivity.this, pkg)) {
                                pkg = className = null;
                            }
                        }

                        if (pkg != null && className != null) {
                            Intent intent = new Intent("android.intent.action.GET_CONTENT");
                            intent.setClassName(pkg, className);
                            intent.addCategory("android.intent.category.OPENABLE");
                            intent.setType("*/*");
                            intent.putExtra("enable_remote_request", true);
                            try {
                                startActivityForResult(intent, 25);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                            }
                        } else {
                            ChoiceDialog dialog = new ChoiceDialog(FVVideoPlayerActivity.this, null);
                            dialog.setTitle(ResourceUtil.getString(R.string.need_softwares));
                            dialog.setShowRadio(false);
                            List<String> items = Arrays.asList(ResourceUtil.getString(R.string.app_name_fv), ResourceUtil.getString(R.string.app_name_fvfile));
                            List<String> descs = Arrays.asList(ResourceUtil.getString(R.string.guide_introduction), "");
                            List<ChoiceDialog.ItemIconInfo> icons = new ArrayList<>();
                            ChoiceDialog.ItemIconInfo icon = new ChoiceDialog.ItemIconInfo();
                            icon.resId = R.drawable.foo_main_fv;
                            icons.add(icon);
                            icon = new ChoiceDialog.ItemIconInfo();
                            icon.resId = R.drawable.foo_main_fvfile;
                            icons.add(icon);
                            // Item 1 maps to the second package and any other index to the first;
                            // the chosen one opens as a store details page through
                            // AndroidUtils.startActivitySafe.
                            dialog.setItemsWithIcons(0, items, descs, icons, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                    dialog.dismiss();
                                    String packageN = (which == 1) ? "com.galnono.android.galnono.fvfile" : "com.galnono.android.galnono";
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=" + packageN));
                                    AndroidUtils.startActivitySafe(FVVideoPlayerActivity.this, intent);
                                }
                            });
                            dialog.setRightIcons(Arrays.asList(new Integer[]{R.drawable.toolbar_download, R.drawable.toolbar_download}), null, null, null);
                            dialog.setDefaultNegativeButton();
                            dialog.show();
                        }
                    }
                }));

        items.add(new PluginMenuItem(ResourceUtil.getString(R.string.action_open) + StoragePaths.separator + "URL",
                new ActionCallback() {

                    @Override
                    public void onAction(View actionView, String action) {
                        // The dialog stays open with a toast when the text is null or does not
                        // match Patterns.WEB_URL; a valid URL opens the player and only then
                        // closes the dialog.
                        final EditTextDialog dialog = new EditTextDialog(FVVideoPlayerActivity.this, "URL", null);

                        dialog.setPositiveButton(R.string.action_open, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                String url = dialog.getText();
                                if (url == null || !Patterns.WEB_URL.matcher(url).matches()) {
                                    ToastUtils.show(R.string.url_invalid, Toast.LENGTH_LONG);
                                    return;
                                }

                                TypedMap params = new TypedMap();
                                params.putValue("url", url);
                                com.galnono.android.FooApp.WebWidgetHelper.openPlugin("fvvideoplayer", params);
                                dialog.dismiss();
                            }
                        });
                        dialog.setDefaultNegativeButton();
                        dialog.show();

                    }
                }));

        items.add(new PluginMenuItem(ResourceUtil.getString(R.string.action_set),
                new ActionCallback() {

                    @Override
                    public void onAction(View actionView, String action) {
                        // Inflated with the themed inflater and attached as an internal UI
                        // anchored to the tapped menu view.
                        FooSettingVideoPlayer view = (FooSettingVideoPlayer) ThemeLayoutInflater.from(com.galnono.android.FooApp.context).inflate(R.layout.foo_setting_video_player, null);
                        view.initialize(mainWindowUI);
                        mainWindowUI.attachInternalUI(view, actionView);
                    }
                }));

        ((FileToolbarWidget) actionHandler).setExtraMenuItems(items);
    }

    /**
     * Installs process-wide static hooks on FooApp. Because they are static, the last activity to
     * run this owns them. This includes the file checker, the player factory, the WindowPlugin
     * that routes every window, and the overlay permission checker.
     */
    private void initGlobals() {
        com.galnono.android.FooApp.currentActivity = this;
        com.galnono.android.FooApp.embeddedMode = true;
        com.galnono.android.FooApp.inFloatWindow = true;
        com.galnono.android.FooApp.allowBackground = true;
        com.galnono.android.FooApp.allowRotation = true;

        initFileFilter();

        try {
            // The player factory is created by reflection; if that fails, the exception is printed
            // and the factory is left unchanged.
            AbstractPlayer.setFactory(JIKMediaPlayerCreator.class.newInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }

        FVWebviewActivity.instance = this;
        com.galnono.android.FooApp.windowPlugin = new WindowPlugin() {

            // Only width and height are carried over, so position, gravity and flags of the window
            // layout do not apply to views hosted inside mainWindowUI.
            private FrameLayout.LayoutParams toFrameParams(WindowManager.LayoutParams wlp) {
                return new FrameLayout.LayoutParams(wlp.width, wlp.height);
            }

            // Exceptions are swallowed because the view may not be attached to the window manager,
            // for example when it lives inside mainWindowUI.
            private void removeViewSafely(WindowManager manager, View v) {
                try {
                    manager.removeViewImmediate(v);
                } catch (Exception e) {
                }
            }

            // The size-adjust icon and the plugin's action bar are shown only for non-full-screen
            // layouts, such as a floating 640x360 window, and hidden at full screen.
            private void updateAdjustIcon(View view, WindowManager.LayoutParams lp) {
                if (view instanceof FooFloatWndUI) {
                    boolean b = !isFullScreen(lp);
                    ((FooFloatWndUI) view).setAdjustSizeIconVisibility(b);
                    if (((FooFloatWndUI) view).getCurrentWindowPlugin() != null && ((FooFloatWndUI) view).getCurrentWindowPlugin().getActionHandler() != null) {
                        ((FooFloatWndUI) view).getCurrentWindowPlugin().getActionHandler().setVisible(b);
                    }
                }
            }

            @Override
            public void onShow() {
                mainWindowUI.setBackground(ResourceUtil.getDrawable(R.drawable.cb_content_bg));
                ThemeManager2.applyWindowInsetsPadding(FVVideoPlayerActivity.this, mainWindowUI);
                ThemeManager2.applyTransparentSystemBars(FVVideoPlayerActivity.this);
            }

            // Reports the status bar height as the priority value.
            @Override
            public int getPriority() {
                return DisplayUtil.getStatusBarHeight(com.galnono.android.FooApp.context);
            }

            @Override
            public void onAttached(FloatWindow window) {
                try {
                    if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.P) {
                        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                        // 1: lay out into the short-edge display cutout
                        WindowCutout.setCutoutMode(layoutParams, 1);
                        getWindow().setAttributes(layoutParams);
                    }

                    // The window is made full screen and its layout allowed under the status bar;
                    // onOwnerChanged removes both flags again.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    final View decorView = getWindow().getDecorView();
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | decorView.getSystemUiVisibility());
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

            // Handles two transitions of the floating player. In overlay mode, full-screen params
            // move it into the activity, deferred through a relaunch when paused. Outside overlay
            // mode, non-full-screen params move it out to an overlay. Views other than the main
            // window then get the new params while overlay mode remains on.
            @Override
            public void onWindowAdded(final WindowManager manager, final View view, final WindowManager.LayoutParams lp) {
                if (isFloatingUI(view)) {
                    if (moveToBackOnExit && isFullScreen(lp)) {
                        updateAdjustIcon(view, lp);
                        // Removes the view with detach set, then re-adds it; since the params are
                        // full screen, onBeforeAdd puts it inside mainWindowUI.
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                removeWindowView(manager, view, true);
                                onBeforeAdd(manager, view, lp);
                                isFloatingUI(view);
                            }
                        };
                        if (paused) {
                            // bring the activity back to the front to show the player full screen
                            Intent i = new Intent(com.galnono.android.FooApp.context, FVVideoPlayerActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.addCategory(Intent.CATEGORY_LAUNCHER);

                            // When the device check reports that background starts are not
                            // allowed, a permission dialog is shown instead of the relaunch.
                            // video_fullscreen is turned off so later videos float, and the
                            // floating window resumes; pendingRunnable stays set.
                            if (DeviceUtils.isMiui() && !DeviceUtils.isMiuiBackgroundStartAllowed(com.galnono.android.FooApp.context, false)) {
                                try {
                                    LogUtil.logError("FVVideoPlayerActivity", "#######show permission dialog");
                                    PermissionRequestDialog dialog = new PermissionRequestDialog(com.galnono.android.FooApp.context, ResourceUtil.getDrawable(R.drawable.guideline_notification),
                                            ResourceUtil.getString(R.string.permission_miui_start_in_background), ResourceUtil.getFormattedString(R.string.permission_miui_start_in_background_feature, ResourceUtil.getString(R.string.app_name)), null, null);
                                    dialog.setUsedForVisibility(View.GONE);
                                    dialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            PermissionUtils.openMiuiPermEditorOnly(FVVideoPlayerActivity.this);
                                            dialog.setDismissListener(null);
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                    AppSettings2.getInstance().setBooleanPref("video_fullscreen", false);
                                    ((FooFloatWndUI) view).notifyResumed();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return;
                            }

                            // Overlay mode is cleared only after startActivity succeeds; the view
                            // itself moves when resumeWindows runs pendingRunnable.
                            try {
                                startActivity(i);
                                moveToBackOnExit = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }

                        // Removal goes through removeWindowView without detach, which clears
                        // moveToBackOnExit and may send the task back when returnToBackground and
                        // video_fullscreen are both set; the view is then re-added inside
                        // mainWindowUI.
                        onWindowUpdated(manager, view);
                        onBeforeAdd(manager, view, lp);
                    } else if (!moveToBackOnExit && !isFullScreen(lp)) {
                        updateAdjustIcon(view, lp);
                        if (returnToBackground)
                            moveTaskToBack(true);
                        removeWindowView(manager, view, true);
                        onBeforeAdd(manager, view, lp);
                        startGalnoNoService();
                    }

                    // Still in overlay mode here means the view stayed an overlay, so only its
                    // layout params need updating.
                    if (moveToBackOnExit) {
                        try {
                            manager.updateViewLayout(view, lp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (moveToBackOnExit && view != mainWindowUI) {
                    try {
                        manager.updateViewLayout(view, lp);
                    } catch (Exception e) {

                    }
                }
            }

            // A removed window is handled like an update, without detach, so the
            // return-to-background rule in removeWindowView applies.
            @Override
            public void onWindowRemoved(WindowManager manager, View v) {
                onWindowUpdated(manager, v);
            }

            // onHide unregisters this plugin from WindowRegistry and onDetached registers it
            // again.
            @Override
            public void onHide() {
                WindowRegistry.unregister(this);
            }

            // Returns true on every path. The view is first detached from any parent so it can be
            // added again. A floating, non-full-screen view becomes an overlay when permission
            // allows; a HighlightView goes straight to the window manager while paused; everything
            // else becomes a child of mainWindowUI.
            @Override
            public boolean onBeforeAdd(WindowManager wm, View w, WindowManager.LayoutParams paramIn) {
                AndroidUtils.removeFromParent(w);
                boolean isFloatingUI = isFloatingUI(w);
                if (isFloatingUI)
                    secondaryWindowUI = (FooFloatWndUI) w;

                updateAdjustIcon(w, paramIn);

                // A successful overlay add turns on overlay mode and starts the external service;
                // on failure the exception is printed and the view is left unattached.
                if (isFloatingUI && !isFullScreen(paramIn) && PermissionUtils.canDrawOverlay(FVVideoPlayerActivity.this)) {
                    try {
                        wm.addView(w, paramIn);

                        moveToBackOnExit = true;
                        startGalnoNoService();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // While paused, the activity content is not on screen, so a HighlightView is
                    // given its own window instead.
                    if (isActivityView(w) && paused) {
                        try {
                            wm.addView(w, paramIn);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }

                    // A hosted FloatWindow is pushed to the front of pendingDialogs and given a
                    // back listener that removes it from both the container and the list before
                    // dismissing it.
                    mainWindowUI.addView(w, toFrameParams(paramIn));
                    if (w instanceof FloatWindow) {
                        pendingDialogs.add(0, (FloatWindow) w);
                        ((FloatWindow) w).setExtBackClickListener(new FloatWindow.BackClickListener() {
                            @Override
                            public boolean onBackPressed() {
                                mainWindowUI.removeView(w);
                                pendingDialogs.remove(w);
                                ((FloatWindow) w).dismiss();
                                return true;
                            }
                        });
                    }
                }
                return true;
            }

            // The int received here is handed on as the activity's requested orientation.
            @Override
            public void onAlphaChanged(int alpha) {
                setRequestedOrientation(alpha);
            }

            @Override
            public void onDetached() {
                WindowRegistry.register(this);
            }

            // Updates remove the view without detach; the caller re-adds it when needed.
            @Override
            public void onWindowUpdated(WindowManager wm, final View w) {
                removeWindowView(wm, w, false);
            }

            // Reverses the full-screen window flags set in onAttached.
            @Override
            public void onOwnerChanged(FloatWindow prevOwner) {
                try {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    final View decorView = getWindow().getDecorView();
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

            // A back interaction sends the task to the back and, when the launch came with
            // fromGalnono, asks the external service to show its main UI; any other interaction
            // finishes the activity.
            @Override
            public void onInteractionChanged(boolean isBack) {
                if (isBack) {
                    moveTaskToBack(true);
                    if (fromGalnono)
                        showMainUI();
                } else {
                    finish();
                }

            }

            // Removing the main window finishes the activity. A floating view is taken from the
            // window manager, the container and the list, and overlay mode ends. A non-detaching
            // removal with returnToBackground and the full-screen setting on also sends the task
            // back once. A HighlightView is removed from both parents; other views only from the
            // container.
            public void removeWindowView(WindowManager manager, final View v, boolean detach) {
                if (v == mainWindowUI) {
                    finish();
                    return;
                }

                if (isFloatingUI(v)) {
                    if (!detach && returnToBackground && AppSettings2.getInstance().getBoolean("video_fullscreen", true)) {
                        moveTaskToBack(true);
                        returnToBackground = false;
                    }

                    removeViewSafely(manager, v);
                    mainWindowUI.removeView(v);
                    pendingDialogs.remove(v);
                    moveToBackOnExit = false;
                } else if (isActivityView(v)) {
                    removeViewSafely(manager, v);
                    mainWindowUI.removeView(v);
                    pendingDialogs.remove(v);
                } else {
                    mainWindowUI.removeView(v);
                    pendingDialogs.remove(v);
                }
            }
        };

        // checkAvailable reports overlay permission. checkPermission shows an explanation using
        // the floating window's task context, pauses its plugin while the dialog is open and
        // resumes it on dismiss. Any exception is printed, and true is returned in every case.
        PermissionChecker permissionChecker = new PermissionChecker() {
            @Override
            public boolean checkPermission(Context context) {
                try {
                    LogUtil.logError("FVVideoPlayerActivity", "#######show permission dialog");
                    PermissionRequestDialog dialog = new PermissionRequestDialog(com.galnono.android.FooApp.context, ResourceUtil.getDrawable(R.drawable.guideline_notification),
                            ResourceUtil.getString(R.string.authorize_floating_windows_permission), ResourceUtil.getFormattedString(R.string.authorize_floating_windows_fail, ResourceUtil.getString(R.string.app_name)),
                            secondaryWindowUI.getUICreator(), null);
                    dialog.setUsedForVisibility(View.GONE);
                    dialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dismiss listener is cleared first, so confirming does not resume
                            // playback just before the permission settings screen opens.
                            dialog.setDismissListener(null);
                            dialog.dismiss();
                            PermissionUtils.startFloatingPermissionActivity(FVVideoPlayerActivity.this);
                        }
                    });
                    dialog.setDismissListener(new DismissListener2() {
                        @Override
                        public void onDismiss() {
                            secondaryWindowUI.getCurrentWindowPlugin().onResume();
                        }
                    });
                    dialog.setDefaultNegativeButton();
                    dialog.show();
                    secondaryWindowUI.getCurrentWindowPlugin().onPause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public boolean checkAvailable(Context context) {
                return PermissionUtils.canDrawOverlay(FVVideoPlayerActivity.this);
            }
        };

        com.galnono.android.FooApp.permissionChecker = permissionChecker;
    }

    /**
     * Installs a global Checker consulted for tabs and actions; tab ids listed in hiddenTabNames
     * are reported as unsupported.
     */
    private void initFileFilter() {
        Checker checker = new Checker() {
            @Override
            public boolean isSupported(String tabId) {
                return !ArrayUtils.contains(hiddenTabNames, tabId);
            }

            @Override
            public boolean isExcluded(String actionName) {
                return !ArrayUtils.contains(hiddenToolNames, actionName);
            }
        };

        com.galnono.android.FooApp.checker = checker;
    }

    /**
     * Builds a new plugin window on each call with the video library plugin inside it, and wires
     * list clicks to open the player. It hides the action bar, adds the extra menus, and only at
     * the end assigns the result to mainWindowUI.
     */
    private void createMainUI() {
        ContentContainerUI view = new ContentContainerUI(com.galnono.android.FooApp.context);
        TypedMap params = new TypedMap();
        view.setTag(StoragePaths.marker);

        // The window does not close on back and its end drawer is locked; back is handled by
        // handleBackPressed instead.
        FooFloatWndUI wndUI = (FooFloatWndUI) new FloatWindowManager.FloatWindowBuilder().setPluginLayout(true).setCloseOnBack(false).build();
        ((FooPluginWndUI) wndUI).setEndDrawerLocked(true);
        wndUI.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wndUI.setDefaultPluginWindowLP(false);
        view.openPlugin("video", params);

        // The cast requires that the plugin opened just above is a VideoPlugin.
        FileContentWidget contentWidget = ((VideoPlugin) view.getCurrPlugin()).getContentView().contentWidget;

        view.getCurrPlugin().getActionHandler().setFocusable(false);
        view.getCurrPlugin().getActionHandler().setKeepScreenOn(false);

        contentWidget.setClickListener(new SelectableListController.ItemObserver() {
            @Override
            public void onChanged(Object item) {
                openFileItem((FileItem2) item);
            }

            public void openFileItem(FileItem2 item) {
                TypedMap params = new TypedMap();
                params.putValue("url", item.getIdentifier());
                params.putValue("parent_path", "video://");
                com.galnono.android.FooApp.WebWidgetHelper.openPlugin("fvvideoplayer", params);
            }
        });

        PageView actionHandler = view.getCurrPlugin().getActionHandler();
        if (actionHandler != null) {
            // The close action sends the task to the back while the player floats, and otherwise
            // finishes the activity.
            actionHandler.setActions(2, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (moveToBackOnExit)
                        moveTaskToBack(true);
                    else
                        finish();
                }
            }, null, null);
        }

        // This call is not behind the null check above, so the video plugin must provide an action
        // handler.
        actionHandler.setVisible(false);

        addPluginMenus(actionHandler);
        FVMainUIService.getInstance().mainView.setCallback(null);
        mainWindowUI = wndUI;
    }

    private boolean isActivityView(View w) {
        return (w instanceof HighlightView);
    }

    /**
     * Floating means a FooFloatWndUI whose current plugin is the video player, or the window
     * already recorded in secondaryWindowUI.
     */
    private boolean isFloatingUI(View w) {
        return w instanceof FooFloatWndUI && (((FooFloatWndUI) w).getCurrentWindowPlugin() instanceof VideoPlayerPlugin || w == secondaryWindowUI);
    }

    /**
     * Starts the external service through an explicit component with the readd_fv_icon extra; a
     * failure, such as the component not being installed, is only printed.
     */
    private void startGalnoNoService() {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.galnono.android.galnono", "com.galnono.android.galnono.fvprocess.GalnoNoService"));
            intent.putExtra("readd_fv_icon", true);
            com.galnono.android.FooApp.context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If not all permissions are granted, requests the overlay permission. A refusal shows a
     * dialog whose set button opens the app settings page when the permission is permanently
     * denied, or asks again otherwise; exit finishes. A grant posts a recheck that reopens the
     * current plugin and replays the launch intent. With everything granted, only an all-files
     * access prompt may follow.
     */
    private void checkFloatPermission() {
        if (!PermissionManager.getInstance().isAllGranted()) {
            pendingPermissionCheck = false;
            final Runnable recheck = new Runnable() {
                @Override
                public void run() {
                    if (mainWindowUI != null)
                        mainWindowUI.getCurrentWindowPlugin().openWithArgs(null);
                    handleIntent(getIntent());
                    StoragePermissionUtil.promptAllFilesAccess(mainWindowUI.getUICreator(), null, null);
                }
            };

            PermissionCallback callback = new PermissionCallback() {
                @Override
                public void onResult(HashMap result) {
                    if (!PermissionManager.getInstance().isAllGranted()) {
                        // The floating window's task context is preferred when one exists, so the
                        // dialog appears over the overlay player.
                        TaskContext context = mainWindowUI.getUICreator();
                        if (secondaryWindowUI != null)
                            context = secondaryWindowUI.getUICreator();
                        final MessageDialog dialog = new MessageDialog(FVVideoPlayerActivity.this,
                                ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.perms_float_window_exit_hint), context);
                        dialog.setPositiveButton(ResourceUtil.getString(R.string.action_set), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();

                                if (isPermanentlyDenied(PermissionManager.getFloatPermission()))
                                    com.galnono.android.FooApp.WebWidgetHelper.launchIntent(com.galnono.android.FooApp.context,
                                            PackageUtils.createAppSettingsIntent(com.galnono.android.FooApp.context.getPackageName()), true);
                                else
                                    checkFloatPermission();
                            }
                        });
                        dialog.setNegativeButton(R.string.button_exit, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        dialog.show();
                    } else {
                        com.galnono.android.FooApp.mainHandler.post(recheck);
                    }
                }
            };
            PermissionManager.getInstance().requestPermission(PermissionManager.getFloatPermission(), callback);
            return;
        }

        if (StoragePermissionUtil.needsAllFilesAccess()) {
            StoragePermissionUtil.promptAllFilesAccess(mainWindowUI.getUICreator(), null, null);
        }
    }

    /**
     * Destroys the current plugin and builds a fresh main window, then dismisses every pending
     * dialog and the floating window. Registration of the new window and a relayout of the service
     * view are posted to run after this call returns.
     */
    private void rebuildUI() {
        PluginBase pluginView = mainWindowUI.getCurrentWindowPlugin();
        if (pluginView != null)
            pluginView.onDestroy();

        createMainUI();
        setContentView(mainWindowUI);
        ThemeManager2.applyTransparentSystemBars(this);
        while (!pendingDialogs.isEmpty()) {
            FloatWindow ui = (FloatWindow) pendingDialogs.get(0);
            ui.dismiss();
        }

        if (secondaryWindowUI != null)
            secondaryWindowUI.dismiss();

        pendingDialogs.clear();
        handler.post(new Runnable() {
            @Override
            public void run() {
                com.galnono.android.FooApp.floatWindowManager.addWindow(mainWindowUI);
                FVMainUIService.getInstance().mainView.requestLayout();
            }
        });
    }

    /**
     * Asks the external service to show its main UI through the show_main_ui extra.
     */
    private void showMainUI() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.galnono.android.galnono", "com.galnono.android.galnono.fvprocess.GalnoNoService"));
        intent.putExtra("show_main_ui", true);
        com.galnono.android.FooApp.context.startService(intent);
    }

    /**
     * Skipped during automated monkey runs. Once the connectivity check answers, whatever its
     * result, the plugin is enabled and the home view reloaded on the main thread unless e-ink
     * mode is on.
     */
    private void startBackgroundServices() {
        if (ActivityManager.isUserAMonkey())
            return;

        NetworkUtil.checkInternetAsync(new NetworkUtil.ResultCallback2() {
            @Override
            public void onResult(boolean z) {
                com.galnono.android.FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!AppSettings2.getInstance().isEInkMode()) {
                            TorriRix.getPluginInfo(com.galnono.android.FooApp.context).setEnabled(true);
                            FVMainUIService.getInstance().mainView.reloadHome();
                        }
                    }
                });
            }
        });
    }

    /**
     * Full screen means origin 0,0 and both sizes -1 (MATCH_PARENT): x=0, y=0, width=-1, height=-1
     * gives true, while any offset or a fixed size such as 640x360 gives false.
     */
    public boolean isFullScreen(WindowManager.LayoutParams wlp) {
        return wlp.x == 0 && wlp.y == 0 && wlp.width == -1 && wlp.height == -1;
    }

    /**
     * The policy link follows the locale. Cancel finishes the activity. Accept stores
     * policy_dlg_shown, runs initUi and then resumeWindows, because this activity's onResume
     * already returned early. Outside taps cannot dismiss the dialog.
     */
    public void showUserAgreement() {
        String privacyUrl;
        if (LocaleUtils.isChineseLocale()) {
            privacyUrl = "http://www.vendor.example/privay-policy-cn/";
        } else {
            privacyUrl = "http://www.vendor.example/policy?lang=" + Locale.getDefault().getLanguage();
        }
        String title = ResourceUtil.getString(R.string.user_agreement);
        String content = ResourceUtil.getFormattedString(R.string.user_agreement_content, ResourceUtil.getString(R.string.app_name),
                "<a href=\"" + privacyUrl + "\">" + ResourceUtil.getString(R.string.user_agreement) + "</a>");

        final MessageDialog dialog = new MessageDialog(FVVideoPlayerActivity.this, title, Html.fromHtml(content), null);
        dialog.setMessageMovementMethod(LinkMovementMethod.getInstance());
        dialog.setNegativeButton(ResourceUtil.getString(R.string.user_agreement_cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                        finish();
                    }
                });

        dialog.setPositiveButton(ResourceUtil.getString(R.string.user_agreement_ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        AppSettings2.getInstance().setBooleanPref("policy_dlg_shown", true);
                        dialog.dismiss();

                        initUi();
                        resumeWindows();
                    }
                });

        dialog.setEnableOutsideDismiss(false);
        dialog.show();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean moveTaskToBack(boolean b) {
        boolean result = super.moveTaskToBack(b);
        overridePendingTransition(0, 0);
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 25: file picked from the "open file" menu
        if (requestCode != 25)
            return;
        if (resultData != null) {
            Uri uri = resultData.getData();
            // The picked URI is passed to the player as a string, without the path normalisation
            // that handleIntent applies.
            if (uri != null) {
                TypedMap params = new TypedMap();
                params.putValue("url", uri.toString());
                com.galnono.android.FooApp.WebWidgetHelper.openPlugin("fvvideoplayer", params);
            }
        }
    }

    /**
     * Unconsumed back presses send the task to the back while the player floats, so the overlay
     * keeps playing; otherwise default handling applies.
     */
    @Override
    public void onBackPressed() {
        if (!handleBackPressed()) {
            if (moveToBackOnExit)
                moveTaskToBack(true);
            else
                super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Configuration changes are forwarded to the service and the current plugin; any
            // exception is printed.
            if (FVMainUIService.getInstance() != null)
                FVMainUIService.getInstance().onConfigurationChanged(newConfig);
            if (mainWindowUI != null) {
                PluginBase pluginView = mainWindowUI.getCurrentWindowPlugin();
                if (pluginView != null) {
                    pluginView.onConfigurationChanged(newConfig);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On custom ROMs, until the agreement has been accepted, creation stops here; initUi then
        // runs from the accept button.
        if (AndroidUtils.isCustomRom() && !AppSettings2.getInstance().getBoolean("policy_dlg_shown", false)) {
            showUserAgreement();
            return;
        }

        initUi();
        // Casting is stopped only on the normal creation path.
        CastManager2.getInstance().stopAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A repeated launch reuses handleIntent, so a new video or theme is applied to this
        // running instance.
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        // paused is set before the created check so window routing sees it even before
        // initialization has finished.
        paused = true;

        super.onPause();
        if (!created)
            return;

        AdConfigManager.getInstance().pauseAds();
        overridePendingTransition(0, 0);
        // The floating player's plugin is paused alongside ads, and a visible editor panel stops
        // its playback.
        if (secondaryWindowUI != null && secondaryWindowUI.isRefreshable()) {
            if (secondaryWindowUI.getCurrentWindowPlugin() != null)
                secondaryWindowUI.getCurrentWindowPlugin().onPause();
        }

        VideoEditorPanel panel = VideoPanelManager.getInstance().getEditorPanel();
        if (panel != null && panel.isShown()) {
            panel.pauseIfPlaying();
        }

        // The theme listener holds this activity, so it is cleared when the activity finishes.
        if (isFinishing()) {
            ThemeManager2.getInstance().setThemeChangeListener(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!created)
            return;

        resumeWindows();
    }

    @Override
    protected void onStart() {
        super.onStart();

        com.galnono.android.FooApp.mainUiVisible = true;
        // Without a data intent or a pending move-back, only returnToBackground is reset while the
        // player floats; otherwise the task goes back once and the flag is cleared.
        if (getIntent() == null || getIntent().getData() == null || !moveBackOnStart) {
            if (moveToBackOnExit)
                returnToBackground = false;
            return;
        }

        moveTaskToBack(true);
        moveBackOnStart = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart and initUi set this flag, and stopping clears it.
        com.galnono.android.FooApp.mainUiVisible = false;
    }

}
