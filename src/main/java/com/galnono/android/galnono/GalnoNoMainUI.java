/*
 * Hosts the main floating UI: a drawer layout whose paged content area shows one plugin at a time,
 * with layers above it for dialogs, menus and internal UIs such as settings panels. Requests
 * arrive as plugin keys, search text, URLs, show arguments or numbered events. openSearch and
 * openUrl funnel into openPlugin, which checks the restricted-mode flags and hands the plugin to
 * ContainerPagerManager. Back presses remove layers in a fixed order, from the keyboard through
 * menus, dialogs, internal UIs and drawers down to the content page. init must run before anything
 * else, since it wires the views, the UI creator and the global plugin callback.
 */
package com.galnono.android.galnono;

import app.model.FloatWindowManager;
import app.util2.AndroidVersion;
import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.drawerlayout.widget.DrawerLayout;

import callback.BackHandler;
import callback.DataCallback;
import callback.DismissListener;
import callback.DismissListener2;

import com.galnono.android.FvProvider;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.FooInternalUI;
import com.galnono.android.GuideInternalUI;
import com.galnono.android.StoragePaths;
import com.galnono.android.clipboard.ClipboardMgr;
import com.galnono.android.clipboard.ClipboardMonitor;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.fooclasses.FVDrawerLayout;
import com.galnono.android.fooclasses.LockableViewPager;
import com.galnono.android.galnono.editurldb.EditUrl;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.PermissionSettingsActivity;
import com.galnono.android.galnono.settings.FooSetting;
import com.galnono.android.galnono.settings.FooSettingTheme;
import com.galnono.android.galnono.settings.FooWhiteListUI;
import com.galnono.android.galnono.ui.FooDlgContainer;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import com.galnono.android.galnono.ui.FooMenuContainer;
import com.galnono.android.galnono.ui.FooUiCreator;
import com.galnono.android.galnono.workflow.WorkflowUI;
import com.galnono.android.keywords.KeywordList;
import com.galnono.android.keywords.KeywordResultItem;
import com.galnono.android.plugin.MainInterface;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginManager;
import com.galnono.android.theme.nightmode.NightModeView;

import app.plugin.action.ActionPlugin;
import app.workflow.WorkflowPlugin;
import app.item.FileItem2;
import app.config.GestureConfig;
import app.config.PinStore;
import app.ai.BuiltinPlugins;
import app.ai.ShortcutTasks;
import honor.HonorManager;
import app.theme.ThemeLayoutInflater;
import app.monitor.ActionHandler;
import app.permission2.PermissionManager;
import app.product.RecommendPlugin;
import app.search3.SearchEngine;
import app.search3.SearchEngineItem;
import app.search3.SearchManager;
import app.picker.LoadStateHolder;
import app.picker.Refreshable;
import app.picker.SettingPluginProvider;
import app.view.ToggleState;
import app.view.ViewSwitchListener;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.CrashHandler;
import app.util2.DeviceUtils;
import app.util2.FileLogger;
import app.util2.LogUtil;
import app.util2.LogcatRecorder;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import app.model.FloatWindow;

import workflow.WorkflowManager2;

import java.util.ArrayList;
import java.util.List;

public class GalnoNoMainUI extends NightModeView {
    /**
     * Set by the constructor, so getInstance returns the most recently constructed view, or null
     * before any has been built.
     */
    private static GalnoNoMainUI instance;
    /**
     * Static restricted-mode flags filled by loadLseSettings and read by checkPluginAllowed;
     * outside restricted mode every one of them is true.
     */
    protected static boolean historyEnabled;
    protected static boolean bookmarkEnabled;
    protected static boolean appEnabled;
    protected static boolean pictureEnabled;
    protected static boolean musicEnabled;
    protected static boolean videoEnabled;
    protected static boolean fileEnabled;
    private Paint statusBarPaint;
    /**
     * Content view of the HOME container, captured in initViews; it stays null in lite mode, so
     * every use of it is null-checked.
     */
    FvMainHomeUI mainHomeUI;
    public ContainerPagerManager contentManager;
    private LockableViewPager contentViewPager;
    /**
     * Both containers are created from the layout in initViews and must exist before openPlugin,
     * hideAllPanels or handleBackPress run.
     */
    FooDlgContainer dialogContainer = null;
    FooMenuContainer menuContainer = null;
    /**
     * Its tag holds the open internal UIs, either as an ArrayList whose last element is the
     * topmost or as a single object; back handling, refresh and event dispatch all read it that
     * way.
     */
    FrameLayout internalUiContainer = null;
    private View bottomBlock = null;

    private DrawerMenuUI leftNavBar = null;
    private Handler handler = null;
    private FVDrawerLayout drawerLayout = null;
    private InputMethodManager inputMethodManager = null;
    /**
     * Live list returned by listenersOf; notifySwitchIn and notifySwitchOut call every entry in
     * order.
     */
    private List<ViewSwitchListener> lifecycleListeners = new ArrayList<>();
    /**
     * Only changed through setUiActive and read through isUiActive or isUiActiveOf.
     */
    private boolean uiActive = false;
    /**
     * Fallback for pluginCallback: setCallback(null) restores this instance, so pluginCallback is
     * never left null.
     */
    private final MainInterface ownCallback = new MainUiCallback(this);
    MainInterface pluginCallback = ownCallback;
    /**
     * Starts enabled, so updateBottomBlock shows the bottom block until something replaces this
     * state.
     */
    ToggleState bottomBlockState = new ToggleState(true);
    protected int measuredWidth = 0;
    private int measuredHeight = 0;
    /**
     * Last restricted-mode value applied; together with initialized it lets updateRestrictedMode
     * skip reloading when nothing changed.
     */
    private boolean homeMode = false;
    private boolean initialized = false;
    private int nightModeColor = 0;
    /**
     * Height in pixels of the top padding that dispatchDraw paints with the status bar color; 0
     * means no strip is drawn.
     */
    private int topPaddingBlank = 0;

    /**
     * Creates dialogs inside dialogContainer and menus inside menuContainer; set by initUiCreator
     * and used by the debug dialogs and editKeyword.
     */
    private FooUiCreator dialogMenuHelper;
    private Context context;

    /**
     * Registers itself as the static instance, so a later construction replaces the instance that
     * getInstance returns.
     */
    public GalnoNoMainUI(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        instance = this;
    }

    public static GalnoNoMainUI getInstance() {
        return instance;
    }

    /**
     * Static accessors through which MainUiCallback and its helpers reach this view's fields.
     */
    static Context contextOf(GalnoNoMainUI ui) {
        return ui.context;
    }

    static FvMainHomeUI homeUIOf(GalnoNoMainUI ui) {
        return ui.mainHomeUI;
    }

    static FooUiCreator menuHelperOf(GalnoNoMainUI ui) {
        return ui.dialogMenuHelper;
    }

    /**
     * Returns the field itself rather than a copy, so callers that add to it register listeners
     * for the switch notifications.
     */
    static List<ViewSwitchListener> listenersOf(GalnoNoMainUI ui) {
        return ui.lifecycleListeners;
    }

    static Handler handlerOf(GalnoNoMainUI ui) {
        return ui.handler;
    }

    static void setUiActive(GalnoNoMainUI ui, boolean active) {
        ui.uiActive = active;
    }

    static boolean isUiActiveOf(GalnoNoMainUI ui) {
        return ui.uiActive;
    }


    /**
     * Closes dialogs and internal UIs by repeating back presses while their container stays
     * visible, so each layer gets its own dismissal logic rather than being cleared at once.
     */
    void hideAllPanels() {
        while (dialogContainer.getVisibility() == View.VISIBLE) {
            handleBackPress(true);
        }
        while (internalUiContainer.getVisibility() == View.VISIBLE) {
            handleBackPress(true);
        }
        // A shown overlay in the main window is recycled and the current plugin is paused and
        // resumed again, which leaves the content page active.
        if (FVMainUIService.getInstance().mainWindow.isOverlayShown()) {
            FVMainUIService.getInstance().mainWindow.recycle();
            hidePluginUi();
            contentManager.resumeCurrent();
        }
        // Ends with the drawer layout visible, since prepareShow may have hidden it for
        // dialog-only display.
        AndroidUtils.setVisibilitySafe(drawerLayout, VISIBLE);
    }

    // In restricted mode only the plugins enabled by the "lse_" settings may be opened
    private boolean checkPluginAllowed(String pkgName, TypedMap arg) {
        // The checks only apply when pluginCallback.tryEnable(true) reports restricted mode and a
        // key is given; otherwise allow stays true.
        boolean allow = true;
        // The keys smash and document read their settings on every call rather than from the
        // cached static flags.
        if (pluginCallback.tryEnable(true) && pkgName != null) {
            if (("music".equals(pkgName) && !musicEnabled) || ("video".equals(pkgName) && !videoEnabled) || ("picture".equals(pkgName) && !pictureEnabled)
                    || ("app".equals(pkgName) && !appEnabled)
                    || ("smash".equals(pkgName) && !AppSettings2.getInstance().getBoolean("lse_game", false)) || ("document".equals(pkgName) && !AppSettings2.getInstance().getBoolean("lse_document", false))
                    || ("HISTORY".equals(pkgName) && !historyEnabled)
                    || ("BOOKMARK".equals(pkgName) && !bookmarkEnabled)) {
                allow = false;
            } else if ("luckyset".equals(pkgName)) {
                // Missing luckyType counts as 0.
                int luckyType = arg.getIntOr("luckyType", 0);

                // Applies only when at least one media type is off. Example: music off and
                // luckyType 1 denies; picture off and luckyType 4 denies; luckyType 0 denies
                // whenever any of the three is off.
                if ((!musicEnabled || !videoEnabled || !pictureEnabled) && (luckyType == 0 || (luckyType == 1 && !musicEnabled) || (luckyType == 4 && (!pictureEnabled || !videoEnabled)))) {
                    allow = false;
                }
            } else if (!fileEnabled) {
                // Reached only for keys not matched above; with files disabled, media keys, local
                // and remote paths, file and ftpsvr are all refused.
                boolean mediaType = PathUtils2.isMediaKey(pkgName);

                boolean isFile = PathUtils2.isLocalPath(pkgName) || PathUtils2.isRemotePath(pkgName);
                if ("file".equals(pkgName) || mediaType || isFile || "ftpsvr".equals(pkgName)) {
                    allow = false;
                }
            }
        }

        // A refused plugin shows the unlock view instead of opening.
        if (!allow)
            AndroidUtils.showUnlockView(context);
        return allow;
    }

    /**
     * Keeps asking the dialog container to handle back until it reports nothing left to close.
     */
    private void closeDialogs() {
        while (dialogContainer.handleBack(true))
            continue;
    }

    private void closeMenus() {
        menuContainer.dismissMenu();
    }

    // Pops internal UIs until one refuses to handle back, then clears the container
    private void closeInternalUis() {
        // Each pass looks at the topmost UI: if it consumes back, or dismisses itself, the loop
        // runs again; the first UI that does neither makes the container be cleared and the loop
        // ends.
        Object ui = null;
        boolean handled = true;
        while (handled) {
            handled = false;
            ui = internalUiContainer.getTag();
            if (ui != null && ui instanceof ArrayList<?>) {
                ArrayList<?> list = ui == null ? null : (ArrayList<?>) ui;
                if (list != null && list.size() > 0)
                    ui = list.get(list.size() - 1);
            }
            // A BackHandler that consumes back, such as one stepping back inside its own pages,
            // counts as handled, so the loop asks it again.
            if (ui != null && ui instanceof BackHandler) {
                if (((BackHandler) ui).isBackHandled()) {
                    handled = true;
                    continue;
                }
            }
            if (ui != null && ui instanceof DismissListener) {
                ((DismissListener) ui).dismiss();
                handled = true;
                continue;
            }
            // Also reached when the tag is null or an empty list, so a stray visible container is
            // reset too.
            internalUiContainer.removeAllViews();
            internalUiContainer.setVisibility(View.GONE);
            internalUiContainer.setTag(null);
        }
    }

    // Handles "fvconfig.xxx" commands typed into the search box
    private boolean handleDebugCommand(String command) {
        // Returns true only when the text was a recognized command, so openSearch stops before
        // treating it as a search.
        if (AndroidUtils.isEmpty(command))
            return false;

        // Spaces are removed first, so "fvconfig. log.on" matches the same as "fvconfig.log.on".
        final String cmd = command.replaceAll(" ", "");
        if (cmd.startsWith("fvconfig.")) {
            // A command with "=" after the prefix takes the first branch, which returns false.
            int index = cmd.indexOf("=");
            if (index > 0) {

                String name = cmd.substring(9, index);
                String value = cmd.substring(index + 1);
            } else {
                // Index 9 is the length of "fvconfig.", so value is everything after the prefix.
                String value = cmd.substring(9);
                if (value.equals("deviceid")) {
                    // Shown in a dialog created through dialogMenuHelper, so initUiCreator must
                    // have run.
                    final String did = AndroidUtils.getDeviceId();
                    final MessageDialog dialog = new MessageDialog(FooApp.context, "device id :" + did, dialogMenuHelper);
                    dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return true;
                } else if (value.equals("userid")) {
                    int userId = AppSettings2.getInstance().getIntPref("serverUserId", 0);
                    final MessageDialog dialog = new MessageDialog(FooApp.context, "user id: " + userId, dialogMenuHelper);
                    dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return true;
                } else if ("log.on".equals(value)) {
                    // The reason is also sent through FVMainUIService, which lets it reach more
                    // than this view.
                    FVMainUIService.getInstance().sendReason("log.on");
                    FileLogger.enabled = true;
                    CrashHandler crashHander = CrashHandler.getInstance();
                    crashHander.init(FooApp.context);

                    final MessageDialog dialog = new MessageDialog(FooApp.context, "Crash log will be saved to /sdcard/fvlog.txt", dialogMenuHelper);
                    dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return true;
                } else if ("log.off".equals(value)) {
                    FVMainUIService.getInstance().sendReason("log.off");
                    FileLogger.enabled = false;
                    CrashHandler crashHander = CrashHandler.getInstance();
                    crashHander.init(FooApp.context);
                    crashHander.setSaveToFile(false);
                    ToastUtils.show("log turn off", Toast.LENGTH_LONG);
                    return true;
                } else if ("logcat.on".equals(value)) {
                    // Without the read-logs permission, recording is not started and a dialog
                    // explains how to grant it with an adb command instead.
                    if (!ClipboardMonitor.canReadLogs()) {

                        // On Android R and later, outside MIUI, an extra line of help is appended
                        // to the message.
                        String msg = ResourceUtil.getString(R.string.ocr_allow_permission) + "\nadb -d shell pm grant " + FooApp.context.getPackageName() + " android.permission.READ_LOGS";
                        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R && !DeviceUtils.isMiui())
                            msg += "\n" + ResourceUtil.getString(R.string.grant_permission_error_msg);
                        final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.permission), msg, FloatWindowManager.getUICreatorOf(this));
                        dialog.setCancelable(false);
                        dialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        return true;
                    } else {
                        // The recorder and the app-wide listener are both started so their states
                        // stay matched; logcat.off stops both the same way.
                        LogcatRecorder.getInstance().start();
                        FooApp.logcatListener.onStart();
                        final MessageDialog dialog = new MessageDialog(FooApp.context, "Logcat will be saved to /sdcard/fvlogcat.txt", dialogMenuHelper);
                        dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        return true;
                    }
                } else if ("logcat.off".equals(value)) {
                    LogcatRecorder.getInstance().stop();
                    FooApp.logcatListener.onStop();
                    ToastUtils.show("logcat turn off", Toast.LENGTH_LONG);
                    return true;
                } else if (value.equals("deviceinfo")) {
                    final String info = PermissionSettingsActivity.buildDeviceInfo(getContext());
                    final MessageDialog dialog = new MessageDialog(FooApp.context, info, dialogMenuHelper);
                    // The copy button puts the same device info text on the clipboard as a plain
                    // text clip with no label.
                    dialog.setPositiveButton(R.string.action_copy, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager clipboard = (ClipboardManager) GalnoNoMainUI.this.context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText(null, info);
                            clipboard.setPrimaryClip(clip);
                        }
                    });
                    dialog.setDefaultNegativeButton();
                    dialog.show();
                    return true;
                } else if ("nativeLogOn".equalsIgnoreCase(value)) {
                    StoragePaths.debugMode = true;
                    FVMainUIService.getInstance().sendReason("nativeLogOn");
                } else if ("recentlist.on".equalsIgnoreCase(value)) {
                    // Only stores the preference; the message confirms it, and other code reads
                    // window_in_recents_2.
                    AppSettings2.getInstance().setBooleanPref("window_in_recents_2", true);
                    ToastUtils.show("recentlist on", Toast.LENGTH_LONG);
                    return true;
                } else if ("recentlist.off".equalsIgnoreCase(value)) {
                    AppSettings2.getInstance().setBooleanPref("window_in_recents_2", false);
                    ToastUtils.show("recentlist off", Toast.LENGTH_LONG);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With mode false every flag becomes true without reading settings; with mode true each flag
     * reads its setting, defaulting to true, so unset settings allow everything.
     */
    private void loadLseSettings(boolean mode) {
        homeMode = mode;
        historyEnabled = !mode || AppSettings2.getInstance().getBoolean("lse_history", true);
        bookmarkEnabled = !mode || AppSettings2.getInstance().getBoolean("lse_favorite", true);
        appEnabled = !mode || AppSettings2.getInstance().getBoolean("lse_app", true);
        pictureEnabled = !mode || AppSettings2.getInstance().getBoolean("lse_pic", true);
        musicEnabled = !mode || AppSettings2.getInstance().getBoolean("lse_music", true);
        videoEnabled = !mode || AppSettings2.getInstance().getBoolean("lse_video", true);
        fileEnabled = !mode || AppSettings2.getInstance().getBoolean("lse_file", true);
    }

    /**
     * Views must be looked up and the containers assigned before openPlugin("HOME"), because
     * openPlugin calls hideAllPanels, which reads dialogContainer and internalUiContainer.
     */
    private void initViews(final int w, final int h) {
        drawerLayout = (FVDrawerLayout) findViewById(R.id.drawer_layout);
        final View startDrawer = findViewById(R.id.start_drawer);
        final View endDrawer = findViewById(R.id.end_drawer);
        bottomBlock = findViewById(R.id.main_ui_bottom_block);
        contentViewPager = (LockableViewPager) findViewById(R.id.main_ui_content_block);
        // The pager manager owns the content pages; most content work in this class goes through
        // it.
        contentManager = new ContainerPagerManager(contentViewPager);
        dialogContainer = (FooDlgContainer) findViewById(R.id.dialog_container);
        // Gives the dialog container a link back to this view.
        dialogContainer.setMainUI(this);

        menuContainer = (FooMenuContainer) findViewById(R.id.menu_container);
        internalUiContainer = (FrameLayout) findViewById(R.id.internal_ui_container);


        // The start drawer is managed by DrawerMenuUI; the end drawer is reached later through the
        // main window.
        leftNavBar = new DrawerMenuUI(context, this, drawerLayout, startDrawer, w, h);

        // Outside lite mode the HOME plugin is opened first and its view becomes mainHomeUI, which
        // assumes HOME is the current container right after opening.
        if (!FooApp.isFvLite) {
            openPlugin("HOME", null);
            mainHomeUI = (FvMainHomeUI) contentManager.getCurrentContainer().getContentView();
        }

        // The listener allows one drawer at a time: opening either drawer locks the opposite side
        // closed, and closing it unlocks that side again.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int arg0) {
            }

            @Override
            public void onDrawerSlide(View arg0, float arg1) {
            }

            @Override
            public void onDrawerOpened(View arg0) {
                // Action code 73 is reported to the global action handler each time a drawer
                // opens, when such a handler exists.
                ActionHandler des = FooApp.actionHandler;
                if (des != null) {
                    des.performAction(73);
                }
                if (arg0 == startDrawer) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
                }
            }

            @Override
            public void onDrawerClosed(View arg0) {
                if (arg0 == startDrawer) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                }
            }
        });
    }

    /**
     * Must run after initViews, since the creator wraps dialogContainer and menuContainer.
     */
    private void initUiCreator() {
        dialogMenuHelper = new FooUiCreator(dialogContainer, menuContainer);
        // Only the first main UI creates the global creator: it builds a float window, looks up
        // its views and takes that window's creator.
        if (FooApp.uiCreator == null) {
            FloatWindow wnd = FooApp.floatWindowManager.createWindowWith(FooApp.context, true);
            ((FooFloatWndUI) wnd).findViews();

            FooApp.uiCreator = wnd.getUICreator();
        }
    }

    /**
     * Only runs while the internal UI container is visible and its tag is a list; exceptions from
     * any UI are caught so an event never breaks the caller.
     */
    private void dispatchToInternalUis(int event, TypedMap arg) {
        try {
            if (internalUiContainer.getVisibility() == View.VISIBLE) {
                Object ui = internalUiContainer.getTag();
                if (ui != null && ui instanceof ArrayList<?>) {
                    ArrayList<?> list = ui == null ? null : (ArrayList<?>) ui;
                    if (list != null && list.size() > 0) {
                        // Walks from the topmost UI down to the bottom, so later-opened UIs
                        // receive the event first.
                        for (int i = list.size() - 1; i >= 0; i--) {
                            ui = list.get(i);
                            if (ui instanceof FooInternalUI) {
                                ((FooInternalUI) ui).onWindowEvent(event, arg);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public boolean isDrawerVisible() {
        return drawerLayout != null && drawerLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * A null plugin counts as shown.
     */
    public boolean isPluginShown(PluginBase plugin) {
        if (plugin == null)
            return true;
        return contentManager.isCurrentPlugin(plugin);
    }

    /**
     * The pager lock is set at once on the calling thread, while the drawer changes are posted to
     * the main thread when the call comes from another thread.
     */
    public void setScrollLocked(boolean lockScroll, final boolean allowDrawer) {
        contentViewPager.setLockScroll(lockScroll);
        if (AndroidUtils.isMainThread()) {
            leftNavBar.setDrawerEnabled(allowDrawer);
            FVMainUIService.getInstance().mainWindow.setEndDrawerLocked(!allowDrawer);
        } else {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    leftNavBar.setDrawerEnabled(allowDrawer);
                    FVMainUIService.getInstance().mainWindow.setEndDrawerLocked(!allowDrawer);
                }
            });
        }
    }

    /**
     * Refreshes every Refreshable internal UI in the stack, the left drawer only while it is open,
     * and the home view when present.
     */
    public void refresh() {
        if (internalUiContainer != null) {
            final Object tag = internalUiContainer.getTag();

            if (tag != null && tag instanceof ArrayList) {
                ArrayList<?> list = (ArrayList<?>) tag;
                for (Object ui : list) {
                    if (ui instanceof Refreshable) {
                        ((Refreshable) ui).refresh();
                    }
                }
            }
        }

        if (leftNavBar != null && leftNavBar.isDrawerOpen()) {
            leftNavBar.refresh();
        }

        if (mainHomeUI != null)
            mainHomeUI.refresh();
    }

    /**
     * With hideIme false the hide is full: menus, dialogs and internal UIs close, every plugin is
     * closed and the end drawer is hidden; with hideIme true only menus close and the content
     * resumes.
     */
    public void onHide(boolean hideIme) {
        closeMenus();

        if (!hideIme) {
            closeDialogs();
            closeInternalUis();
            contentManager.resumeAll();
            PluginManager.closeAll();

            if (FVMainUIService.getInstance().mainWindow.endDrawer.isOpen()) {
                FVMainUIService.getInstance().mainWindow.endDrawer.hide(null, false);
            }
        } else {
            contentManager.resumeAll();
        }

        // A failure to hide the keyboard is ignored so the rest of the hide still runs.
        if (isImeShown()) {
            try {
                inputMethodManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
            }
        }

        // On a full hide, clipboard text that looks like a URL or domain is saved as
        // savedPastedUrl for the address bar paste button, when that option is on.
        if (!hideIme && AppSettings2.getInstance().getBoolean("enable_address_bar_paste_button", false)) {
            String clipString = AndroidUtils.getClipboardText();
            if (!AndroidUtils.isEmpty(clipString) && (PathUtils2.isHttpUrl(clipString) || PathUtils2.isDomain(clipString))) {
                AppSettings2.getInstance().setStringPref("savedPastedUrl", clipString);
            }
        }
    }

    public void onStopped() {
    }

    /**
     * Passes the new size to the drawer, to every content page and to open dialogs.
     */
    public void onWindowSizeChanged(int w, int h) {
        leftNavBar.adjustDrawerWidth(w, h);
        contentManager.onSizeChanged(w, h);
        dialogContainer.updateDialogWidths();
    }

    /**
     * Refreshes first, then reapplies restricted mode, because the setting may have changed while
     * the window was hidden.
     */
    public void onShow(TypedMap arg) {
        refresh();
        updateRestrictedMode(pluginCallback.tryEnable(true));
        try {
            // The adjust-size icon stays visible unless the drawer layout is hidden in landscape;
            // errors such as a root view that is not a FloatWindow are ignored.
            boolean landscapeMode = FVMainUIService.getInstance().isLandscape();
            boolean nowVisible = drawerLayout.getVisibility() == View.VISIBLE;
            ((FloatWindow) getRootView()).setAdjustSizeIconVisibility(nowVisible || !landscapeMode);
        } catch (Exception e) {
        }

        // Action 2 opens the end drawer, animated unless e-ink mode is on.
        if (arg != null) {
            int action = arg.getIntOr("action", 0);
            if (action == 2) {
                drawerLayout.openDrawer(Gravity.END, !AppSettings2.getInstance().isEInkMode());
            }
        }

        if (contentManager != null) {
            contentManager.pauseAll();
        }

    }

    /**
     * The first call always loads the flags; later calls only reload them and update the home view
     * when the mode actually changes.
     */
    public void updateRestrictedMode(boolean mode) {
        if (mode != homeMode || !initialized) {
            initialized = true;
            homeMode = mode;
            loadLseSettings(mode);
            if (mainHomeUI != null)
                mainHomeUI.setRestrictedMode(mode);
        }
    }

    /**
     * Tells every listener the main view is being left; notifySwitchIn sends the opposite call.
     */
    public void notifySwitchOut() {
        for (ViewSwitchListener l : lifecycleListeners) {
            l.onSwitchToOtherView();
        }
    }

    public void notifySwitchIn() {
        for (ViewSwitchListener l : lifecycleListeners) {
            l.onSwitchToMainView();
        }
    }

    public void updateDrawer() {
        leftNavBar.refreshGalnoNoMode();
    }

    public boolean isUiActive() {
        return uiActive;
    }

    /** True when the current page's plugin shows its first screen, with no viewer open in it. */
    public boolean isContentAtStart() {
        PluginBase p = contentManager == null ? null : contentManager.getCurrentPlugin();
        return p != null && !p.isViewerActive();
    }


    /**
     * Rebuilds the home plugin list before refreshing, unlike updateHome, which only refreshes.
     */
    public void reloadHome() {
        if (mainHomeUI != null) {
            mainHomeUI.refreshPlugins(true, null);
            mainHomeUI.refresh();
        }
    }

    public void updateHome() {
        if (mainHomeUI != null)
            mainHomeUI.refresh();
    }

    /**
     * Plugins and content pages always receive the change; internal UIs only while their container
     * is visible, whether the tag holds a list or a single UI.
     */
    public void handleConfigurationChange(Configuration c) {
        PluginManager.onConfigChanged(c);
        contentManager.onConfigurationChanged(c);
        if (internalUiContainer.getVisibility() == View.VISIBLE) {
            Object tag = internalUiContainer.getTag();
            // Elements that are not FooInternalUI are skipped.
            if (tag instanceof ArrayList<?>) {
                ArrayList<?> list = tag == null ? null : (ArrayList<?>) tag;
                for (Object ui : list) {
                    if (ui instanceof FooInternalUI) {
                        ((FooInternalUI) ui).onConfigChanged(c);
                    }
                }
            } else if (tag instanceof FooInternalUI) {
                ((FooInternalUI) tag).onConfigChanged(c);
            }
        }

    }

    /**
     * Pauses the current content plugin only; its page stays in the pager.
     */
    public void hidePluginUi() {
        PluginBase p = contentManager.getCurrentPlugin();
        if (p != null)
            p.onPause();
    }

    /**
     * With reload true the pager state is saved and returned, presumably for restoring later; with
     * false the state is cleared and null is returned.
     */
    public List reloadPlugins(boolean reload) {
        List result = null;
        if (reload)
            result = contentManager.saveWindowsState();
        else
            contentManager.clearState();
        return result;
    }

    /**
     * Forwards with a null argument map; all setting changes go through FVMainUIService.
     */
    public void sendKeyValue(String pkgName, String path) {
        notifySettingChanged(pkgName, path, null);
    }

    public void notifySettingChanged(String pkgName, String actionPath, TypedMap arg) {
        FVMainUIService.getInstance().notifySettingChanged(pkgName, actionPath, arg);
    }

    /**
     * Applies the stored bottomBlockState, so the block shows or hides as that state says.
     */
    public void updateBottomBlock() {
        setBottomBlockVisibility(bottomBlockState);
    }

    /**
     * Follows drawer visibility, so the night-mode base class switches color mode with it.
     */
    @Override
    protected boolean isDirectColorMode() {
        return isDrawerVisible();
    }

    /**
     * Shown at most once: gg_back is set before the later checks, so even when the honor or
     * gesture checks stop the guide, it is not offered again. Returns true only when the guide
     * service was started.
     */
    protected boolean showBackGuideIfNeeded() {
        if (!AppSettings2.getInstance().getBoolean("gg_back", false) && !ScreenUtils.isTv()) {
            AppSettings2.getInstance().setBooleanPref("gg_back", true);
            if (!HonorManager.getInstance().isPmHonorReached(4)) {
                // Gesture item 5 is looked up; the guide is only started when no such item exists
                // or its action is 2.
                GestureConfig.GestureItem item = GestureConfig.findItem(5);
                if (item == null || item.action == 2) {
                    Intent intent = new Intent(getContext(), GalnoNoService.class);
                    intent.putExtra("show_guide_back", true);
                    GalnoNoService.startFooService(getContext(), intent);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Special keys are handled first and return early: guide, action keys, recommend, setting and
     * workflow items. Everything else passes the camera and restriction checks, then opens in the
     * content pager or a new float window.
     */
    public void openPlugin(final String pkgName, TypedMap arg) {
        // Opens the guide in MainActivity and then asks for the main UI with window shown and no
        // delay.
        if ("guide".equalsIgnoreCase(pkgName)) {
            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.putExtra("FORCE_GUIDE", true);

            AndroidUtils.startActivitySafe(getContext(), intent);
            getInstance().requestMainUi(true, true);
            return;
        }

        // Action keys go to the global plugin callback with the parsed action id instead of
        // opening a page.
        if (ActionPlugin.isActionKey(pkgName)) {
            FooApp.WebWidgetHelper.setAnimated(true, true);
            FooApp.WebWidgetHelper.showError(ActionPlugin.parseActionId(pkgName), null, null, null);
            return;
        }

        if ("recommend".equalsIgnoreCase(pkgName)) {
            RecommendPlugin.reportOpen();
            FooApp.WebWidgetHelper.setFullScreen(false);
            return;
        }

        // Opens the full settings screen through showSettingsType, whose last argument 100 becomes
        // the panel type.
        if ("setting".equalsIgnoreCase(pkgName)) {
            showSettingsType(false, false, 100);
            return;
        }

        if (arg != null) {
            final PluginBase.PluginItem item = (PluginBase.PluginItem) arg.get("plugin_info");
            // A workflow item opens a WorkflowUI as an internal UI, in the window given by
            // open_in_window or otherwise the main window; on dismiss the home view refreshes that
            // plugin entry.
            if (item != null && WorkflowPlugin.isWorkflowKey(item.id)) {
                String name = WorkflowManager2.findWorkflow(item.workflowId).name;
                final WorkflowUI workflowUI = (WorkflowUI) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_workflow_ui, null);
                workflowUI.bindWorkflow(name);
                workflowUI.addDismissListener(new DismissListener2() {
                    @Override
                    public void onDismiss() {
                        TypedMap arg = new TypedMap();
                        arg.putValue("pluginKey", item.id);

                        if (mainHomeUI != null)
                            mainHomeUI.refreshPlugins(false, arg);
                    }
                });
                FloatWindow wnd = (FloatWindow) arg.get("open_in_window");
                if (wnd != null) {
                    wnd.showInternalUI(workflowUI);
                } else {
                    FVMainUIService.getInstance().mainWindow.showInternalUI(workflowUI);
                }
                return;
            }
        }

        // luckyType 7 needs a camera: with none a not-found toast ends the call, and without the
        // permission a request is made with a callback holding the same key and arguments.
        if (pkgName.equals("luckyset") && arg != null && arg.getIntOr("luckyType", 0) == 7) {
            if (!DeviceUtils.hasCamera()) {
                ToastUtils.show(R.string.not_found, Toast.LENGTH_LONG);
                return;
            }
            if (!PermissionManager.getInstance().hasPermission(FooApp.context, Manifest.permission.CAMERA)) {

                PermissionManager.getInstance().requestPermissions(new String[]{Manifest.permission.CAMERA}, new CameraPermissionCallback(this, pkgName, arg), FooApp.context, FooApp.uiCreator, null);

                return;
            }
        }

        // Only runs for keys that reached this point; refused keys show the unlock view inside
        // checkPluginAllowed.
        if (!checkPluginAllowed(pkgName, arg)) {
            return;
        }

        // A positive type code is reported to the action handler before opening.
        int action = PluginManager.getTypeCode(pkgName);
        if (action > 0) {
            ActionHandler des = FooApp.actionHandler;
            if (des != null) {
                des.performAction(action);
            }
        }
        // Usage is recorded under fvpluginpkgname_ plus the key, so each plugin has its own entry.
        AppCache.recordUsage("fvpluginpkgname_" + pkgName, pkgName, 0);

        if (arg == null)
            arg = new TypedMap();

        // Hides the keyboard before switching pages; any failure is ignored so opening continues.
        try {
            if (FVMainUIService.getInstance().isImeShown())
                inputMethodManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
        // The flag is written into the caller's map, so the caller sees open_in_new_float_window
        // afterwards.
        if (ContainerPagerManager.isFloatablePlugin(pkgName)) {
            arg.putValue("open_in_new_float_window", true);
        }
        contentManager.openPluginWithParams(pkgName, arg);

        // A plugin opened in the main window hides all panels; if the main UI is hidden, and the
        // key is not HOME and no open_in_container was given, the main UI is shown 100 ms later if
        // it is still hidden.
        if (!arg.getBooleanOr("open_in_new_float_window", false)) {
            hideAllPanels();
            if (!FooApp.mainUiVisible && !"HOME".equals(pkgName) && arg.get("open_in_container") == null) {
                FooApp.mainHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (!FooApp.mainUiVisible)
                                FVMainUIService.getInstance().switchToMain(false, true, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 100);
            }
        }
    }

    /**
     * Does nothing unless the guide is enabled; an already open guide view in the container is not
     * added twice, only logged.
     */
    public void showGuideInternal() {
        if (!FooApp.guideEnabled)
            return;
        if (internalUiContainer.findViewById(R.id.guide_internal_ui) == null) {
            GuideInternalUI gUI = GuideInternalUI.inflate2(context);
            gUI.showAnchorGuide(findViewById(R.id.adjust_mainui_size));
            gUI.addDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {

                }

            });
            FVMainUIService.getInstance().mainWindow.showInternalUI(gUI);
        } else {
            LogUtil.logDebug("GalnoNoMainUI", "showGuideInternal showGuideInternal already");
            if (StoragePaths.debugMode)
                ToastUtils.show("Debug: showGuideInternal showGuideInternal already", Toast.LENGTH_LONG);
        }
    }

    public void onPluginRemoved(String pkgName) {
    }

    /**
     * Same as processShowArgs with the container page allowed to reset.
     */
    public void handleShowArgs(TypedMap arg) {
        processShowArgs(arg, false);
    }

    /**
     * With arguments, a pluginKey opens that plugin, or a nonzero action runs the given
     * actionRunnable; without arguments the show counter drives the first-time guide.
     */
    public void processShowArgs(TypedMap arg, boolean keepContainerPage) {
        if (arg != null) {
            // Any open dialog is closed before the argument is acted on.
            closeDialogs();
            String pkgName = arg.getStringOr("pluginKey", null);
            if (pkgName != null) {
                openPlugin(pkgName, arg);
                return;
            }
            int action = arg.getIntOr("action", 0);
            if (action != 0) {
                Object runnable = arg.get("actionRunnable");
                if (runnable != null) {
                    ((Runnable) runnable).run();
                    return;
                }
            }
        } else {
            // Counter ui_shown_c: 0 becomes 1 with no guide; 1 shows the guide and becomes 2,
            // unless an internal UI is visible, in which case it stays 1 and the guide waits for
            // the next show; higher values just increase.
            updateBottomBlock();
            if (FVMainUIService.getInstance().isReady()) {
                int count = AppSettings2.getInstance().getIntPref("ui_shown_c", 0);
                if (count == 0) {
                    AppSettings2.getInstance().setIntPref("ui_shown_c", count + 1);
                } else {
                    if (count == 1) {
                        if (internalUiContainer.getVisibility() != View.VISIBLE) {
                            showGuideInternal();
                            AppSettings2.getInstance().setIntPref("ui_shown_c", count + 1);
                        }
                    } else
                        AppSettings2.getInstance().setIntPref("ui_shown_c", count + 1);

                    // From the second show on, when the main UI is visible and keepContainerPage
                    // is false, the pager is reset to its default page after 100 ms.
                    if (FooApp.mainUiVisible && !keepContainerPage) {
                        FooApp.mainHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                contentManager.showPage(null);
                            }
                        }, 100);

                    }
                }
                updateHome();
            }
        }
    }

    /**
     * Same as openUrlWithData with no post data.
     */
    public void openUrl(String url, String query, String title, boolean startByActivity, String searchEngineKey, boolean forceNew) {
        openUrlWithData(url, query, title, startByActivity, searchEngineKey, forceNew, null);
    }

    /**
     * A URL that is not http and has no registered search engine is opened by an outside activity
     * and the main UI shrinks to icon mode; otherwise the values are packed into a map for the web
     * plugin.
     */
    public void openUrlWithData(String url, String query, String title, boolean startByActivity, String searchEngineKey, boolean forceNew, String postData) {
        if (!PathUtils2.isHttpUrl(url) && !SearchManager.getInstance().hasEngine(searchEngineKey)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            AndroidUtils.startActivitySafe(FooApp.context, intent);
            FVMainUIService.getInstance().switchToIconMode(true, true);
        } else {
            // Empty query and title strings are left out of the map rather than stored as empty.
            TypedMap arg = new TypedMap();
            arg.putValue("url", url);
            if (query != null && query.length() > 0)
                arg.putValue("keyword", query);
            if (title != null && title.length() > 0)
                arg.putValue("title", title);
            if (!startByActivity)
                arg.putValue("startByActivity", true);
            if (!AndroidUtils.isEmpty(searchEngineKey))
                arg.putValue("searchEningeKey", searchEngineKey);
            if (forceNew)
                arg.putValue("open_in_new_float_window", true);
            if (postData != null)
                arg.putValue("post_data", postData);
            openPlugin("web", arg);
        }
    }

    public void showSettings() {
        showSettingsWindow(false, false);
    }

    /**
     * Codes 9, 900 and 1000 are handled and return early; every other code, 5 included, reaches
     * the full fan-out to pages, float windows, internal UIs, builtin plugins and shortcut tasks.
     * Exceptions are logged, not rethrown.
     */
    public void onEvent(int event, TypedMap arg) {
        try {
            // Event 5 with a settingKey is forwarded as a setting change unless
            // settingChgByProcess says fv_proc.
            if (event == 5 && arg != null) {
                String key = arg.getStringOr("settingKey", null);
                String processFrom = arg.getStringOr("settingChgByProcess", null);
                if (!AndroidUtils.isEmpty(key) && !"fv_proc".equals(processFrom)) {
                    notifySettingChanged(key, null, arg);
                }
            } else if (event == 9) {
                // Event 9 updates the window mode only when the service is maximized while the
                // main UI is hidden.
                if (FVMainUIService.getInstance().isMaximized() && !FooApp.mainUiVisible) {
                    FVMainUIService.getInstance().updateWindowMode(false, false);
                }
                return;
            } else if (event == 900) {
                leftNavBar.refreshAccountInfo();
                return;
            } else if (event == 1000) {
                contentManager.onEvent3(event, arg);
                return;
            }

            // The event reaches the pager first, then float windows, then internal UIs, then
            // builtin plugins and shortcut tasks.
            contentManager.onEvent3(event, arg);
            FooApp.floatWindowManager.openWindow(event, arg, true);
            dispatchToInternalUis(event, arg);
            BuiltinPlugins.handleCommand(event, arg);
            ShortcutTasks.onWorkflowEvent(event, arg);
        } catch (Exception e) {
            LogUtil.logErrorThrowable(GalnoNoMainUI.class.getName(), "onEvent() event=" + event + " " + e.getMessage(), e);
        }
    }

    /**
     * Passes 100 as the last argument, which showSettingsType hands on as the panel type.
     */
    public void showSettingsWindow(boolean showWindow, boolean ignoreDelay) {
        showSettingsType(showWindow, ignoreDelay, 100);
    }

    /**
     * Children are drawn first, then the strip over the top padding, so content never covers it.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (topPaddingBlank > 0) {
            // The paint is created on first use, so the status bar color is read once and kept.
            if (statusBarPaint == null) {
                statusBarPaint = new Paint();
                statusBarPaint.setColor(ResourceUtil.getColor2(R.color.status_bar_bg));
            }
            canvas.drawRect(0, 0, canvas.getWidth(), topPaddingBlank, statusBarPaint);
        }
    }

    /**
     * This and the other dispatch overrides turn any exception from child views into a consumed
     * event, so one failing child does not stop input handling.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        try {
            return super.dispatchGenericMotionEvent(event);
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    protected boolean dispatchGenericPointerEvent(MotionEvent event) {
        try {
            return super.dispatchGenericPointerEvent(event);
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        try {
            return super.dispatchHoverEvent(event);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Only touch failures are logged; the event is still reported as consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            LogUtil.logErrorThrowable("EEE", "GalnoNoMainUI dispatchTouchEvent " + e.getMessage(), e);
            return true;
        }
    }

    /**
     * delayMs is passed through showSettingsAt into showSettingsPanel's type parameter, and
     * ignoreDelay becomes its backToMain flag.
     */
    public void showSettingsType(boolean showWindow, boolean ignoreDelay, int delayMs) {
        showSettingsAt(showWindow, ignoreDelay, delayMs, null);
    }

    public void showSettingsAt(boolean showWindow, boolean ignoreDelay, int delayMs, View animationPoint) {
        showSettingsPanel(showWindow, ignoreDelay, delayMs, null, null, animationPoint);
    }

    /**
     * Sets layer visibility before the window shows, from the same arguments processShowArgs later
     * acts on.
     */
    public void prepareShow(TypedMap arg, boolean calledByReload) {
        // No arguments shows the drawer layout; the bottom block is only updated when this is not
        // a reload.
        if (arg == null) {

            AndroidUtils.setVisibilitySafe(drawerLayout, VISIBLE);
            if (!calledByReload) {
                updateBottomBlock();
            }
        } else {
            String key = arg.getStringOr("pluginKey", null);
            // A pluginKey shows the drawer layout and hides every overlay container, so the plugin
            // page is seen directly.
            if (key != null) {
                AndroidUtils.setVisibilitySafe(drawerLayout, VISIBLE);
                AndroidUtils.setVisibilitySafe(internalUiContainer, View.GONE);
                AndroidUtils.setVisibilitySafe(dialogContainer, View.GONE);
                AndroidUtils.setVisibilitySafe(menuContainer, View.GONE);
            } else {
                int action = arg.getIntOr("action", 0);
                // Action 4 shows only the dialog container with the drawer layout hidden; other
                // action values leave visibility as it is.
                if (action == 4) {
                    AndroidUtils.setVisibilitySafe(drawerLayout, View.GONE);
                    AndroidUtils.setVisibilitySafe(internalUiContainer, View.GONE);
                    AndroidUtils.setVisibilitySafe(dialogContainer, VISIBLE);
                    AndroidUtils.setVisibilitySafe(menuContainer, View.GONE);
                }
            }
        }
    }

    /**
     * Builds the panel chosen by type and attaches it to wnd; an unknown type builds nothing, so
     * no panel shows and no dismiss listener is added.
     */
    public void showSettingsPanel(boolean showWindow, final boolean backToMain, int type, DismissListener2 l, FloatWindow wnd, View animationPoint) {
        FooInternalUI ui = null;
        // Without a window, the panel goes into the main window.
        if (wnd == null)
            wnd = FVMainUIService.getInstance().mainWindow;
        // Types 100 to 104, 400 and 204 all open the full settings screen. 101 to 104, 400 and 204
        // then scroll to a section in a posted task, so the scroll runs after the panel has been
        // opened.
        if (type == 100 || type == 101 || type == 102 || type == 103 || type == 104 || type == 400 || type == 204) {
            final FooSetting fooSetting = FooSetting.createSettingView(context);
            fooSetting.initViews();
            // Attaching happens before the posted scroll tasks, which need the panel in place.
            wnd.attachInternalUI(fooSetting, animationPoint);
            LoadStateHolder.getInstance().requestRefresh();
            if (type == 101) {
                FooApp.mainHandler.post(new Runnable() {
                    public void run() {
                        fooSetting.scrollToTheme();
                    }
                });
            } else if (type == 400 || type == 103) {
                FooApp.mainHandler.post(new Runnable() {
                    public void run() {
                        fooSetting.scrollToHelp();
                    }
                });
            } else if (type == 102) {
                FooApp.mainHandler.post(new Runnable() {
                    public void run() {
                        fooSetting.scrollToPermissions();
                    }
                });
            } else if (type == 104) {
                FooApp.mainHandler.post(new Runnable() {
                    public void run() {
                        fooSetting.scrollToGestures();
                    }
                });
            } else if (type == 204) {
                FooApp.mainHandler.post(new Runnable() {
                    public void run() {
                        fooSetting.scrollToFileTitle();
                    }
                });
            }
            ui = fooSetting;
        } else if (type == 200)
            ui = FooSetting.createScreenRecordingSetting(wnd, animationPoint);
        else if (type == 201)
            ui = FooSetting.createGifSetting(wnd, animationPoint);
        else if (type == 202)
            ui = FooSetting.createScreenCaptureSetting(wnd, animationPoint);
        else if (type == 203)
            ui = FooSetting.createWebSetting(wnd, animationPoint);
        else if (type == 206)
            ui = FooSetting.createMainIconSetting(wnd, animationPoint);
        else if (type == 300) {
            // The white list panel is inflated and set up here and attached directly, unlike the
            // other types, whose factories receive the window.
            FooWhiteListUI settingPanel = (FooWhiteListUI) ThemeLayoutInflater.from(context).inflate(R.layout.foo_white_list, null);
            settingPanel.setupViews();

            ui = settingPanel;
            wnd.attachInternalUI(ui, animationPoint);
        } else if (type == 700)
            ui = FooSetting.createThemeBgSetting(wnd, animationPoint);
        else if (type == 600)
            ui = FooSetting.createThemeSetting(wnd, animationPoint);
        else if (type == 601)
            ui = FooSettingTheme.createThemeList(wnd, animationPoint);
        else if (type == 205)
            ui = FooSetting.createAuthorizedListSetting(wnd, animationPoint);

        // A dismiss listener is only added when one of the three follow-up actions is asked for.
        if (showWindow || backToMain || l != null) {
            if (ui != null) {
                final DismissListener2 listener = l;
                ui.addDismissListener(new DismissListener2() {

                    @Override
                    public void onDismiss() {
                        // On dismiss: back to icon mode when asked, then hidden float windows are
                        // restored when showWindow was set, then the caller's listener is posted
                        // to the main handler.
                        if (backToMain) {
                            FVMainUIService.getInstance().switchToIconMode(true, true);
                        }
                        if (showWindow) {
                            try {
                                FooApp.floatWindowManager.restoreHidden();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (listener != null)
                            FooApp.mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onDismiss();

                                }
                            });
                    }
                });
            }
        }
    }

    @Override
    protected int getCurrentNightModeColor() {
        return nightModeColor;
    }

    public PluginBase getCurrentShownPlugin() {
        return contentManager.getCurrentPlugin();
    }

    public int getTopPaddingBlank() {
        return topPaddingBlank;
    }

    /**
     * The keyword goes to the translate plugin through openPlugin, so restriction checks apply as
     * to any plugin.
     */
    public void translate(String query, boolean startByActivity, String searchEngineKey) {
        TypedMap arg = new TypedMap();
        arg.putValue("keyword", query);
        if (!startByActivity)
            arg.putValue("startByActivity", true);
        if (!AndroidUtils.isEmpty(searchEngineKey))
            arg.putValue("searchEningeKey", searchEngineKey);
        openPlugin("translate", arg);
    }

    /**
     * A back press that does not come from a key event.
     */
    public boolean handleBack() {
        return handleBackPress(false);
    }

    /**
     * Only changes visibility when it differs, and a null state is ignored.
     */
    public void setBottomBlockVisibility(ToggleState enabled) {
        if (enabled != null) {
            int visibility = bottomBlock.getVisibility();
            if (enabled.enabled && visibility != VISIBLE) {
                bottomBlock.setVisibility(VISIBLE);
            } else if (!enabled.enabled && visibility == VISIBLE) {
                bottomBlock.setVisibility(GONE);
            }
        }
    }

    public void openSearch(String query) {
        openSearch(query, null, true, false);
    }

    /** Text typed in a page's title bar goes to the end drawer's search bar, which searches on every change. */
    public void onKeywordChanged(String keyword) {
        FVMainUIService.getInstance().mainWindow.endDrawer.setSearchText(keyword);
    }

    /** Opens the left drawer (the home toolbar's access button). */
    public void refreshLeftNav() {
        leftNavBar.openDrawer();
    }

    /**
     * Debug commands are checked first. With an engine, the search is recorded and sent to that
     * engine; without one, the text is tried as a file path, plugin URL, web URL, domain or other
     * scheme before falling back to a default-engine search.
     */
    public void openSearch(String query, SearchEngine queryEngine, boolean startByActivity, boolean forceNew) {

        if (handleDebugCommand(query))
            return;

        // The title is the engine name for an empty query, or the search label followed by the
        // query.
        if (queryEngine != null) {
            String title = "";
            if (AndroidUtils.isEmpty(query))
                title = queryEngine.getName();
            else
                title = context.getString(R.string.action_search) + ": " + query;
            // The query is copied to the clipboard unless store_to_clipboard is off; it defaults
            // to on.
            if ((AppSettings2.getInstance().getBoolean("store_to_clipboard", true)))
                ClipboardMgr.saveText(query);

            SearchManager.getInstance().recordUsage(queryEngine);

            EndDrawerController.addSearchHistory(query);
            FVMainUIService.getInstance().mainWindow.endDrawer.refresh();

            // A built URL that is not http opens in an outside activity and the main UI drops to
            // icon mode.
            String url = queryEngine.buildUrl(query);
            if (!PathUtils2.isHttpUrl(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                AndroidUtils.startActivitySafe(FooApp.context, intent);
                FVMainUIService.getInstance().switchToIconMode(true, true);
                return;
            }

            if (queryEngine instanceof SearchEngineItem) {
                SearchEngineItem se = (SearchEngineItem) queryEngine;
                String pkgName = se.key;
                String queryurl = se.suggestionUrl;
                // With search_open_with at 0 and the engine's app installed, the query is sent
                // straight to that app: suggestionUrl is a format string and the query fills it
                // through String.format.
                if (AppSettings2.getInstance().getIntPref("search_open_with", 0) == 0 && pkgName != null && queryurl != null && AppCache.hasPackage(pkgName)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage(pkgName);
                    intent.setData(Uri.parse(String.format(queryurl, query)));
                    AndroidUtils.startActivitySafe(FooApp.context, intent);
                    FVMainUIService.getInstance().switchToIconMode(true, true);
                } else {
                    // Otherwise the web plugin opens the engine URL, with the engine's post
                    // parameters for this query.
                    openUrlWithData(queryEngine.buildUrl(query), query, title, startByActivity, queryEngine.getRawName(), forceNew, se.getParam(query)
);
                }
            } else {
                openUrl(queryEngine.buildUrl(query), query, title, startByActivity, queryEngine.getRawName(), forceNew);
            }
        } else {

            // An empty query opens the default engine's URL built from an empty string.
            if (query == null || query.length() == 0) {
                openUrl(SearchManager.getInstance().getDefaultEngine().buildUrl(""), null, null, startByActivity, null, forceNew);
            } else {
                String path = null;
                if (query.toLowerCase().startsWith("file://"))
                    path = query.substring(7);
                else {
                    String lower = query.toLowerCase();
                    // A content URI with this app's provider prefix is likewise reduced to the
                    // path after the prefix.
                    if (lower.startsWith(FvProvider.contentUriPrefix))
                        path = query.substring(FvProvider.contentUriPrefix.length());
                    else
                        path = query;
                }

                // A local path opens the file plugin only when the file is found in the cache; a
                // missing file shows a toast, and a lookup exception ends the search silently.
                if (PathUtils2.isLocalPath(path)) {
                    FileItem2 file = FileItem2.create(path);
                    if (file != null) {
                        boolean exists;
                        try {
                            exists = file.loadFromCache();
                        } catch (Exception e) {

                            e.printStackTrace();
                            return;
                        }
                        if (exists) {
                            TypedMap arg = new TypedMap();
                            arg.putValue("url", path);
                            openPlugin("file", arg);
                            return;
                        }

                    }
                    try {
                        ToastUtils.show(R.string.file_no_exist, Toast.LENGTH_LONG);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                } else if (PathUtils2.isPluginUrl(path)) {
                    // A plugin URL opens the plugin named by the path itself, with the path also
                    // passed as url.
                    TypedMap arg = new TypedMap();
                    arg.putValue("url", path);
                    openPlugin(path, arg);
                } else {
                    // Normalizes typed text: full-width "。" becomes "." and a backslash before a
                    // slash is dropped, so "example。com" becomes "example.com" and is then checked
                    // as a URL or domain.
                    String url = query.replaceAll("。", ".").replaceAll("\\\\/", "/").trim();
                    if (PathUtils2.isHttpUrl(url)) {
                        openUrl(url, null, null, startByActivity, null, forceNew);
                        return;
                    } else if (PathUtils2.isDomain(url)) {
                        openUrl("http://" + url, null, null, startByActivity, null, forceNew);
                        return;
                    }
                    // Any other text with a scheme is sent as a view intent only when some
                    // activity resolves it; either way the search ends here.
                    if (path != null && path.contains("://")) {
                        Intent intent = new BroadcastIntent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse(path));
                        // queryIntent with flags 0 lists the matching activities; an empty or null
                        // list means nothing is sent.
                        List list = AppCache.queryIntent(FooApp.context, intent, 0);
                        if (list != null && list.size() > 0) {
                            pluginCallback.sendIntent(intent, false, null, null);
                        }
                        return;
                    }

                    // Plain keyword search: the text is saved, usage and history recorded against
                    // the default engine, and the end drawer refreshed.
                    if ((AppSettings2.getInstance().getBoolean("store_to_clipboard", true)))
                        ClipboardMgr.saveText(query);

                    SearchManager.getInstance().recordUsage(SearchManager.getInstance().getDefaultEngine());
                    EndDrawerController.addSearchHistory(query);
                    FVMainUIService.getInstance().mainWindow.endDrawer.refresh();

                    // With webSearchDirect on, the keyword is first looked up and
                    // KeywordSearchListener decides what opens; otherwise the default engine
                    // searches at once.
                    if (AppSettings2.getInstance().getBoolean("webSearchDirect", false)) {
                        KeywordList.getKeyWordInfo(query, 1, 1, new KeywordSearchListener(this, query, startByActivity, forceNew), false);
                    } else {
                        SearchEngine engine = SearchManager.getInstance().getDefaultEngine();
                        String title = context.getString(R.string.action_search) + ": " + query;
                        String jsonData = null;
                        if (engine instanceof SearchEngineItem) {
                            jsonData = ((SearchEngineItem) engine).getParam(query)
;
                        }
                        openUrlWithData(engine.buildUrl(query), query, title, startByActivity, SearchManager.getInstance().getDefaultEngine().getRawName(), forceNew, jsonData);
                    }
                }
            }
        }

    }

    /**
     * From Android Q on, a strip 50 dp wide from the left edge is excluded from system gestures,
     * so swipes starting there reach this view instead of the system back gesture.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q) {
            Rect gestureRect = new Rect(l, t, ViewDimens.dpToPx(50), b);
            List<Rect> exclude = new ArrayList<>();
            exclude.add(gestureRect);
            setSystemGestureExclusionRects(exclude);
        }
    }

    /**
     * Records the size given by the parent before measuring the children; subclasses can read
     * measuredWidth.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        measuredWidth = width;
        measuredHeight = height;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Item position 0 is never edited. The dialog offers modify, delete and cancel for a keyword
     * entry and reloads the end drawer's keywords after a change.
     */
    public void editKeyword(final KeywordResultItem item) {
        if (item == null) {
            return;
        }

        if (item.position == 0)
            return;
        final EditUrl editUrl = (EditUrl) ThemeLayoutInflater.from(context).inflate(R.layout.edit_url, null);
        editUrl.showRecord(item);

        final StandardDialog dialog = new StandardDialog(context, "Edit", editUrl, dialogMenuHelper);
        dialog.setPositiveButton("Modify", new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The record callback may arrive on any thread, so its result handling is posted
                // to the main handler before toasts are shown or the dialog is touched.
                editUrl.updateRecord(new DataCallback() {

                    @Override
                    public void onData(final Object success, final Object result) {
                        FooApp.mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // On success the edited title and path are copied into the shared
                                // item so lists holding it show the new values.
                                if ((Boolean) success) {
                                    ToastUtils.show(R.string.task_success, Toast.LENGTH_LONG);
                                    dialog.dismiss();
                                    KeywordResultItem editedInfo = editUrl.getModifiedInfo();
                                    item.title = editedInfo.title;
                                    item.path = editedInfo.path;
                                    item.title = editedInfo.title;

                                    EndDrawerController.loadKeywords();
                                } else {
                                    ToastUtils.show(result == null ? ResourceUtil.getString(R.string.task_fail) : (String) result, Toast.LENGTH_LONG);
                                }
                            }
                        });
                    }
                });
            }
        });
        dialog.setMiddleButton("Delete", new OnClickListener() {

            @Override
            public void onClick(View v) {
                editUrl.deleteRecord(new DataCallback() {

                    @Override
                    public void onData(final Object success, final Object result) {
                        FooApp.mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if ((Boolean) success) {
                                    ToastUtils.show(ResourceUtil.getString(R.string.action_delete) + "-" + ResourceUtil.getString(R.string.task_success), Toast.LENGTH_LONG);
                                    dialog.dismiss();

                                    KeywordList.onKeywordInfoDeleted(item);
                                    EndDrawerController.loadKeywords();
                                } else {
                                    ToastUtils.show(result == null ? ResourceUtil.getString(R.string.action_delete) + "-" + ResourceUtil.getString(R.string.task_fail) : (String) result, Toast.LENGTH_LONG);
                                }
                            }
                        });
                    }
                });
            }
        });
        dialog.setNegativeButton("Cancel", new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel is ignored while an update or delete is still running, so the dialog
                // cannot close under it.
                if (editUrl.isOperationRunning())
                    return;
                dialog.dismiss();
            }
        });
        // Outside taps cannot close the dialog, for the same reason.
        dialog.setEnableOutsideDismiss(false);
        dialog.show();
    }


    /**
     * Goes through the service's icon-mode switch; showWindow decides whether float windows stay
     * shown.
     */
    public void requestMainUi(boolean showWindow, boolean ignoreDelay) {
        FVMainUIService.getInstance().switchToIconMode(showWindow, ignoreDelay);
    }

    /**
     * Returns true when this view consumed the back press. Layers are tried in order and the first
     * one that reacts stops the chain; false is only returned in restricted, embedded or external
     * mode when the content page did not handle it.
     */
    public boolean handleBackPress(boolean fromKeyEvent) {
        LogUtil.logDebug("EEE", "handle back");
        try {
            // A focused input or shown keyboard is closed first; the press is only consumed when
            // the keyboard actually hid.
            if (FVMainUIService.getInstance().hasFocusedInput() || isImeShown()) {
                if (inputMethodManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }

        // Presses during a window switch are swallowed so they cannot act on a half-changed UI.
        if (FVMainUIService.getInstance().isSwitching)
            return true;

        if (FVMainUIService.getInstance().floatPanel != null && FVMainUIService.getInstance().floatPanel.isShown()) {
            FVMainUIService.getInstance().floatPanel.handleBack();
            return true;
        }
        // Menus close before dialogs, and dialogs before internal UIs, so the topmost layer always
        // goes first.
        if (menuContainer.dismissMenu()) {
            LogUtil.logDebug("EEE", "back from menu ");
            return true;
        }
        if (dialogContainer.handleBack(fromKeyEvent)) {
            LogUtil.logDebug("EEE", "back from dialog");
            return true;
        }
        // A visible internal UI container always consumes the press: the top UI handles it,
        // dismisses itself, or the container is cleared.
        if (internalUiContainer.getVisibility() == View.VISIBLE) {
            boolean handled = false;
            Object topView = internalUiContainer.getTag();

            if (topView != null && topView instanceof ArrayList<?>) {
                ArrayList<?> list = topView == null ? null : (ArrayList<?>) topView;
                if (list != null && list.size() > 0)
                    topView = list.get(list.size() - 1);
            }

            if (topView != null && topView instanceof BackHandler) {
                handled = ((BackHandler) topView).isBackHandled();
            }
            if (!handled) {
                if (topView != null && topView instanceof DismissListener)
                    ((DismissListener) topView).dismiss();
                else {
                    internalUiContainer.removeAllViews();
                    internalUiContainer.setVisibility(View.GONE);
                    internalUiContainer.setTag(null);
                }
            }
            return true;
        }

        // The left drawer closes with animation unless e-ink mode is on.
        if (leftNavBar.isDrawerOpen()) {
            leftNavBar.closeDrawer(!AppSettings2.getInstance().isEInkMode());
            LogUtil.logDebug("EEE", "back from left navigation bar");
            return true;
        }


        // The end drawer gets its own chance, for example to close keyword results.
        if (FVMainUIService.getInstance().mainWindow.endDrawer.handleBack()) {
            LogUtil.logDebug("EEE", "back from keyword UI");
            return true;
        }

        LogUtil.logDebug("EEE", "content container handle back");

        // When the page cannot go back, normal mode shows the one-time back guide or drops to icon
        // mode, keeping windows shown only when more than one container is open.
        if (!contentManager.handleBack()) {
            if (!FooApp.restricted && !FooApp.embeddedMode && !FooApp.externalMode) {
                if (!showBackGuideIfNeeded())
                    requestMainUi(contentManager.listContainers().size() > 1, false);
            } else
                return false;
        }
        return true;
    }


    /**
     * Padding and the painted strip use the same value, so content starts below the strip
     * dispatchDraw paints.
     */
    public void setTopPaddingBlank(int topPaddingBlank) {
        this.topPaddingBlank = topPaddingBlank;
        setPadding(getPaddingLeft(), topPaddingBlank, getPaddingRight(), getPaddingBottom());
    }

    @Override
    public void setVisibility(final int arg0) {
        super.setVisibility(arg0);
    }

    /**
     * Must be called once before the view is used. The Handler binds to the calling thread's
     * looper, so the call must come from a thread that has one.
     */
    public void init(int x, int y, int w, int h) {
        handler = new Handler();
        // Makes this view's callback the app-wide plugin interface, which openPlugin itself uses
        // for action keys and recommend.
        FooApp.WebWidgetHelper = pluginCallback;
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Views come before the UI creator, which wraps the dialog and menu containers.
        initViews(x, y);
        initUiCreator();

        // Settings, app cache, pins and plugins load off the main thread; in restricted mode the
        // thread returns after the cache, so pins and plugins are not loaded and the later garbage
        // collection post is skipped.
        new Thread() {
            public void run() {
                if (!FooApp.isFvLite) {
                    loadLseSettings(pluginCallback.tryEnable(true));
                    AppCache.init(GalnoNoMainUI.this.context);
                    if (FooApp.restricted)
                        return;

                    PinStore.load();
                    PluginManager.loadPlugins();
                } else {
                    AppCache.init(GalnoNoMainUI.this.context);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        System.gc();
                    }
                });
                LogUtil.logDebug("EEE", "main ui init finished");
            }
        }.start();
        // Posted to the main handler, so the home plugin list refreshes after init returns.
        FooApp.mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mainHomeUI != null)
                    mainHomeUI.refreshPlugins(true, null);
            }
        });


    }

    /**
     * Delegates to the service, which tracks the keyboard for all windows.
     */
    public boolean isImeShown() {
        return FVMainUIService.getInstance().isImeShown();
    }

    public boolean isScrollLocked() {
        return contentViewPager.isScrollLocked();
    }

    public void setNightModeColor(@ColorInt int color) {
    }



    /** Sets the callback that plugins reach the main UI through; null restores this view's own MainUiCallback. */
    public void setCallback(MainInterface callback) {
        pluginCallback = callback != null ? callback : ownCallback;
    }

}
