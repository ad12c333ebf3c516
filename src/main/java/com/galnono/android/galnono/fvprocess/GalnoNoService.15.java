package com.galnono.android.galnono.fvprocess;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooIntent;
import com.galnono.android.LocalSocketService;
import com.galnono.android.StoragePaths;
import com.galnono.android.adb.GalnoNoAdbClient;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.GalnoNoServiceCallback;
import com.galnono.android.galnono.screencapture.MultiCapturePanel;
import com.galnono.android.galnono.screencapture.ScreenRecorderManager;
import com.galnono.android.galnono.settings.FloatIconSettings;
import com.galnono.android.gesture.GesturePanel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.accessibility.AccessServiceManager;
import app.accessibility.PermissionUtils;
import app.ai2.AiButton;
import app.ai2.WindowTextGetter;
import app.callback.DataCallback;
import app.callback.ResultListener;
import app.config.AppHideConfig;
import app.monitor.ActionHandler;
import app.overlay.AccessibilityWindowHelper;
import app.overlay.WindowOverlayView;
import app.text.TextDispatcher;
import app.util2.AndroidUtils;
import app.util2.AndroidVersion;
import app.util2.DeviceUtils;
import app.util2.DisplayUtil;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.TaskRunner;

/**
 * 
 * @description 主服务
 *
 */

public class GalnoNoService extends LocalSocketService {
    public static boolean debugEnabled;
    private WindowManager windowManager;
    private WindowManager overlayWindowManager;
    private int hideOptionFlag;
    private int activeIconCount;
    private int extraOffset;
    private ImageView iconImage;
    public WindowOverlayView actionManager;
    private Runnable delayedTask;
    private View floatView;
    private WindowManager.LayoutParams iconLayoutParams;
    private View panelView;
    private WindowManager.LayoutParams panelLayoutParams;
    FloatIconView floatIcon;
    private ContentObserver settingsObserver;
    GesturePanel gesturePanel;
    ImageView backgroundImage;
    private FloatIconView leftIcon;
    private FloatIconView rightIcon;
    private CircleImageView avatarView;
    private WindowManager.LayoutParams backgroundLayoutParams;
    public FloatIconState layoutState = new FloatIconState();
    boolean gestureEnabled = false;
    boolean fromDock = false;
    int dragCount = 0;
    private boolean circleShown = false;
    private int lastIconResId = 0;
    private long downTime = 0L;
    private long lastEventTime = 0L;
    Handler handler = null;
    protected boolean hiddenByUser = false;
    protected boolean active = false;
    private boolean isDragging = false;
    private int dockOffset = 12;
    private boolean resetPending = false;
    private boolean dragging = false;
    private boolean animating = false;
    public final FVMainServiceWrapper actionHandler = new FVMainServiceWrapper(this);
    private ArrayList itemList = null;
    public String currentPackage2 = null;
    public String currentActivity = null;
    public boolean fullscreenMode = false;
    public boolean ggBackEnabled = false;
    public boolean isCaptureMode = false;
    private MultiCapturePanel capturePanel = null;
    public boolean isCapturing = false;
    protected ActionCallback eventListener = new ActionCallback();
    Runnable updateIconRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The side comes from the float icon's current position. Any throwable is dropped
                // so the posted task never propagates out of the handler loop.
                GalnoNoService service = GalnoNoService.this;
                GalnoNoService.setIconEnabled2(service, service.floatIcon.isLeftSide());
            } catch (Throwable t) {}
        }
    };
    Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService.this.handleOcrResult(false, null, false, null);
        }
    };
    private CircleAppContainer appContainer = null;
    private TaskRunner.Callback pendingCallback = null;
    private String pendingPackage = null;
    String lastPackage = null;
    private boolean inputFocused = false;
    private long lastEventTime2 = 0L;
    private int clickCount = 0;
    Runnable checkIconsTask = new Runnable() {
        @Override
        public void run() {
            try {
                // A failure on the first icon also skips the check on the right icon.
                GalnoNoService.getBackupFloatIcon(GalnoNoService.this).checkIcons();
                GalnoNoService.getRightIcon(GalnoNoService.this).checkIcons();
            } catch (Exception e) {}
        }
    };
    private ActionPanel actionPanel = null;
    private AiButton actionMenu = null;
    private boolean isBlockedPanel = false;
    PendingIntent pendingIntent = null;
    long delayStartTime = 0L;
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService service = GalnoNoService.this;
            // The delay timestamp is cleared before the display position and icon visibility are
            // reset.
            service.delayStartTime = 0L;
            GalnoNoService.updateDisplayPosition(service, 9, false);
            GalnoNoService.updateIconVisibilityFor(GalnoNoService.this, 0);
        }
    };
    String currentApp = null;
    private Runnable currentAppUpdater = new Runnable() {
        @Override
        public void run() {
            // A null query result clears currentApp without notifying the action handler.
            String packageName = GalnoNoService.this.actionHandler.queryCurrentApp();
            if (packageName != null) {
                GalnoNoService service = GalnoNoService.this;
                service.currentApp = packageName;
                service.actionHandler.onCurrentAppChanged(packageName);
                return;
            }
            GalnoNoService.this.currentApp = null;
        }
    };
    int noticeCount = 0;
    boolean flagOne = false;
    private boolean expanded;
    Runnable layoutChangeTask;
    private boolean stateChanged;
    boolean layoutPending;
    Runnable notifyTask;
    DataCallback dataListener;
    public boolean adbConnected;
    SparseArray adbCallbacks;
    AtomicInteger adbRequestId;
    boolean clipMonitorEnabled;

    /**
     * Layout state of the floating icon. defaultHeight and defaultSize are read from the status
     * bar height once, when the object is built, so a later change in that height is not
     * reflected.
     */
    public class FloatIconState {
        public int offsetX;
        public int startY;
        public int width;
        public int alpha;
        public int screenWidth;
        public int screenHeight;
        private int height;
        public boolean isDocked;
        public boolean locked;
        public int anchorMode;
        public int offsetY;
        public boolean isHidden;
        public int startX;
        public int defaultHeight = DisplayUtil.getStatusBarHeight(FooApp.context);
        public boolean isAnimating = false;
        public float alpha2 = 0.5F;
        public int mode = 0;
        public int defaultSize = DisplayUtil.getStatusBarHeight(FooApp.context);
        public int lastX = 0;
        public int lastY = 0;
        public boolean visible = true;
        public boolean enabled = true;

        static int heightOf(FloatIconState state) {
            return state.height;
        }

        // heights of 10 or less count as unset
        public int getEffectiveHeight() {
            int current = height;
            if (current > 10) {
                return current;
            }
            // An unset height falls back to the status bar height only while docked. An undocked
            // icon with a height of 10 or less reports 0.
            if (isDocked) {
                return defaultHeight;
            }
            return 0;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

    /**
     * Binder stub: these calls arrive on binder threads, so any work that touches views or windows
     * is posted to the service handler or the main handler instead of being run here.
     */
    public class ActionCallback extends GalnoNoServiceCallback.Stub {
        private int listenerMode = 1;
        long callbackId = 0L;
        boolean hidden = false;
        int count = 0;
        Rect bounds = new Rect();
        ArrayList recentPackages = new ArrayList<>();
        ArrayList pendingPackages = new ArrayList<>();
        ResultListener onShowListener = new ResultListener() {};
        ResultListener clipListener = new ResultListener() {};
        boolean flagAdded = false;
        private ResultListener pendingListener = null;
        long lastUpdateTime = 0L;

        @Override
        public void onCandidateDialogShown() {
            GalnoNoService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        LogUtil.logDebug("##", "######onCircelCandidateDialogShown");
                        GalnoNoService.this.floatIcon.onCandidateDialogShown();
                        // System dialogs are closed only while capturing or on a special ROM.
                        if (GalnoNoService.this.isCapturing || DeviceUtils.isSpecialRom()) {
                            AndroidUtils.closeSystemDialogs();
                        }
                    } catch (Exception e) {}
                }
            });
        }

        @Override
        public int getScore(String key, int type) {
            return UsageStatManager.getScore(key, type);
        }

        @Override
        public boolean isCapturing() {
            return GalnoNoService.this.isCapturing;
        }

        @Override
        public void onSwipe() {
            GalnoNoService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ScreenRecorderManager.getInstance().onScreenOff();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            });
        }

        @Override
        public void logEvent(int event) {
            UsageStatManager.logEvent(event);
        }

        @Override
        public void resetAdb() {
            // The callbacks are cleared under their own lock so that concurrent registration
            // cannot interleave with the clear. The client is reset after the lock is released.
            synchronized (GalnoNoService.this.adbCallbacks) {
                GalnoNoService.this.adbCallbacks.clear();
            }
            GalnoNoAdbClient.reset();
        }

        @Override
        public void showNotice(String packageName, String activityName, boolean isActivity, CharSequence title, int windowId) {
            LogUtil.logError("EEE", "top app:" + packageName + "," + activityName + ", isActivity:" + isActivity + ", windowId:" + windowId);
            boolean isSelectToSpeak = AccessServiceManager.isSelect2SpeakPackage(GalnoNoService.this, packageName);
            int activityChanged = 1;
            if (isSelectToSpeak) {
                // A select-to-speak window seen within 2000 ms of the accessibility service being
                // enabled only records the flag and the preference, then returns before any window
                // tracking. A later one falls through to the icon refresh checks further down.
                if (AccessServiceManager.enableTimeMillis > 0L && System.currentTimeMillis() - AccessServiceManager.enableTimeMillis < 2000L) {
                    flagAdded = true;
                    AppSettings2.getInstance().setBooleanPref("dont_exit_speak_service", true);
                    return;
                }
            } else {
                StateGuard.check();
                GalnoNoService service;
                int refreshIcon;
                // Icon and capture state are only touched when the keyguard is unlocked, the main
                // handler exists and the float icon is built. Otherwise refreshIcon stays 0.
                if (!ScreenUtils.isKeyguardLocked() && FooApp.mainHandler != null && (service = GalnoNoService.this).floatIcon != null) {
                    // The same package seen again switches into the capturing state once. While
                    // already capturing, nothing changes and no icon refresh is requested.
                    if (GalnoNoService.isSamePackage(service, packageName, activityName)) {
                        AndroidVersion.getSdkInt();
                        if (GalnoNoService.this.isCapturing) {
                            refreshIcon = 0;
                        } else {
                            LogUtil.logError("EEE", "notification is expand");
                            // From API 31 on, onFinish runs before the capturing flag is set.
                            if (AndroidVersion.getSdkInt() >= 31) {
                                onFinish();
                            }
                            GalnoNoService.this.isCapturing = true;
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    GalnoNoService.this.applyExpandState(false);
                                    if (AndroidVersion.getSdkInt() >= 24 && "com.android.systemui".equals(packageName)
                                            && GalnoNoService.getActionPanel(GalnoNoService.this) != null
                                            && GalnoNoService.getActionPanel(GalnoNoService.this).isShown()) {
                                        GalnoNoService.getActionPanel(GalnoNoService.this).attachAboveApps();
                                    }
                                }
                            });
                            // callbackId stamps the moment capture started, and checkRunnable runs
                            // one second later on the work handler.
                            callbackId = System.currentTimeMillis();
                            FooApp.workHandler.postDelayed(checkRunnable, 1000L);
                            // The notification listener calls are only made from API 18, the level
                            // at which that service exists.
                            if (AndroidVersion.getSdkInt() >= 18) {
                                FooNotificationListenerService.snoozeAll();
                            }
                            GalnoNoService.setAnimating(GalnoNoService.this, true);
                            refreshIcon = 1;
                        }
                    } else if (!GalnoNoService.this.isCapturing || !isActivity && (!StoragePaths.versionTag.equals(title)
                            || GalnoNoService.getActionPanel(GalnoNoService.this).isShown())) {
                        refreshIcon = 0;
                    } else {
                        GalnoNoService.this.isCapturing = false;
                        LogUtil.logError("EEE", "notification is collapse");
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                GalnoNoService.this.refreshWindowType();
                                // The panel is moved below apps only while it is showing and the
                                // keyguard is not locked. The matching move above apps only checks
                                // that it is showing.
                                if (AndroidVersion.getSdkInt() >= 24 && GalnoNoService.getActionPanel(GalnoNoService.this) != null
                                        && GalnoNoService.getActionPanel(GalnoNoService.this).isShown() && !FooApp.keyguardLocked) {
                                    GalnoNoService.getActionPanel(GalnoNoService.this).attachBelowApps();
                                }
                            }
                        });
                        if (GalnoNoService.this.ggBackEnabled) {
                            StateGuard.check();
                            throw null;
                        }
                        refreshIcon = 1;
                    }
                    // Each switch to an activity of a different package re-applies the
                    // accessibility window type from the current setting.
                    if (isActivity && !packageName.equalsIgnoreCase(GalnoNoService.this.currentPackage2)) {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.logError("GalnoNoService", "####check accessibility window type");
                                AccessibilityWindowHelper.getInstance().setAccessibilityEnabled(AppSettings2.getInstance().isAccEnabled());
                            }
                        });
                    }
                } else {
                    refreshIcon = 0;
                }
                // For a package in itemList, the broadcast is sent every time, and the current app
                // is set only if none is set yet. For any other package, the broadcast is sent
                // only when an existing current app is being cleared.
                if (packageName != null && GalnoNoService.getItemList(GalnoNoService.this) != null
                        && GalnoNoService.getItemList(GalnoNoService.this).size() > 0) {
                    if (GalnoNoService.getItemList(GalnoNoService.this).contains(packageName)) {
                        if (GalnoNoService.getCurrentPackage(GalnoNoService.this) == null) {
                            GalnoNoService.setCurrentApp(GalnoNoService.this, packageName);
                        }
                        Intent intent = new FooIntent("com.galnono.android.intent.REFRESH_WINDOW_TYPE");
                        intent.putExtra("shownonlockscreen", AppSettings2.getInstance().isShownOnLockScreen());
                        GalnoNoService.this.sendBroadcast(intent);
                    } else if (GalnoNoService.getCurrentPackage(GalnoNoService.this) != null) {
                        GalnoNoService.setCurrentApp(GalnoNoService.this, null);
                        Intent intent = new FooIntent("com.galnono.android.intent.REFRESH_WINDOW_TYPE");
                        intent.putExtra("shownonlockscreen", AppSettings2.getInstance().isShownOnLockScreen());
                        GalnoNoService.this.sendBroadcast(intent);
                    }
                }
                // Package and activity are compared case-insensitively with nulls treated as
                // equal. An unchanged window, or an ignored package, only posts the icon refresh,
                // and only when refreshIcon was set above.
                if (AndroidUtils.equalsIgnoreCaseNullable(GalnoNoService.this.currentPackage2, packageName)
                        && AndroidUtils.equalsIgnoreCaseNullable(GalnoNoService.this.currentActivity, activityName)
                        || AndroidUtils.isIgnoredPackage(packageName)) {
                    if (refreshIcon != 0) {
                        GalnoNoService service1 = GalnoNoService.this;
                        service1.handler.post(service1.updateIconRunnable);
                        return;
                    }
                } else {
                    // The guide flag is cleared for every new window. Its previous value is kept
                    // so a browser window can tell whether the guide came up just before it.
                    boolean wasGuideShown = GalnoNoService.isGuideShown(GalnoNoService.this);
                    GalnoNoService.setGuideShown2(GalnoNoService.this, false);
                    boolean isBrowser;
                    if (!"com.android.chrome".equals(packageName) && !"com.microsoft.emmx".equals(packageName)) {
                        isBrowser = false;
                    } else {
                        isBrowser = true;
                    }
                    if ("com.android.systemui".equals(packageName) || "com.samsung.android.app.cocktailbarservice".equals(packageName) || isBrowser) {
                        // On API 24 and later, a dialog from these packages shows the guide only
                        // when windowId is positive. flagOne remembers whether that dialog came
                        // from one of the two browser packages.
                        if ("android.app.Dialog".equals(activityName) && AndroidVersion.getSdkInt() >= 24) {
                            GalnoNoService.setGuideShown2(GalnoNoService.this, windowId > 0);
                            GalnoNoService service1 = GalnoNoService.this;
                            service1.flagOne = isBrowser;
                            if (GalnoNoService.isGuideShown(service1)) {
                                GalnoNoService.setRotationState(GalnoNoService.this, windowId);
                                updateFloatWindow();
                            }
                        } else {
                            GalnoNoService service1;
                            // A browser window that follows a guide raised by a browser dialog
                            // clears flagOne and exits, so the guide is not left behind the
                            // browser.
                            if (isBrowser && wasGuideShown && (service1 = GalnoNoService.this).flagOne) {
                                service1.flagOne = false;
                                service1.onExit();
                            } else if (isBrowser && checkNotificationState()) {
                                GalnoNoService service2 = GalnoNoService.this;
                                service2.flagOne = false;
                                service2.onExit();
                            }
                        }
                        // Windows from these packages stop here after posting the icon refresh.
                        // Only activity names containing "flashlight" go on to the package and
                        // activity tracking below.
                        if (AndroidUtils.isEmpty(activityName) || !activityName.toLowerCase().contains("flashlight")) {
                            GalnoNoService service1 = GalnoNoService.this;
                            service1.handler.post(service1.updateIconRunnable);
                            return;
                        }
                    }
                    int packageChanged;
                    // Both change markers are 0 or 1. A null package always counts as changed, and
                    // a null activity name leaves activityChanged at 1.
                    if (packageName != null && packageName.equals(GalnoNoService.this.currentPackage2)) {
                        packageChanged = 0;
                    } else {
                        packageChanged = 1;
                    }
                    if (activityName != null && activityName.equals(GalnoNoService.this.currentActivity)) {
                        activityChanged = 0;
                    }
                    // Windows of this app's own packages are tracked only when they are activities
                    // and not shadow activities. All other packages are always tracked.
                    if (!GalnoNoService.this.getPackageName().equalsIgnoreCase(packageName)
                            && !packageName.startsWith("com.galnono.android.galnono") || isActivity && !isShadowActivity(activityName)) {
                        if (packageChanged != 0) {
                            synchronized (recentPackages) {
                                // recentPackages receives the package being left, not the new one.
                                // It is locked on its own monitor because the worker thread below
                                // reads it.
                                recentPackages.add(GalnoNoService.this.currentPackage2);
                            }
                            GalnoNoService.this.actionHandler.onPackageChanged(packageName, null);
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // The worker waits 500 ms before reading the recent and
                                        // pending package lists.
                                        AndroidUtils.sleepMillis(500);
                                        synchronized (ActionCallback.this.recentPackages) {
                                            StateGuard.check();
                                            ActionCallback callback = ActionCallback.this;
                                            ArrayList recent = callback.recentPackages;
                                            ArrayList pending = callback.pendingPackages;
                                            throw null;
                                        }
                                    } catch (Exception e) {
                                        return;
                                    }
                                }
                            }.start();
                        }
                        if (isActivity && activityChanged != 0) {
                            GalnoNoService.this.actionHandler.onActivityChanged(packageName, activityName);
                        }
                        GalnoNoService service1 = GalnoNoService.this;
                        service1.currentPackage2 = packageName;
                        if (packageChanged != 0 || isActivity) {
                            service1.currentActivity = activityName;
                            service1.fullscreenMode = isActivity;
                            StateGuard.check();
                            throw null;
                        }
                        // The float window is refreshed on a package change unless the window is
                        // fullscreen. A system permission activity forces the refresh even in
                        // fullscreen.
                        if (packageChanged != 0 && (!service1.fullscreenMode || AppHideConfig.isSystemPermissionActivity(packageName, service1.currentActivity))) {
                            updateFloatWindow();
                        }
                        ActionHandler monitor = FooApp.actionMonitor;
                        if (monitor != null && isActivity) {
                            monitor.onWindowChanged(packageName, activityName, 0);
                        }
                        if (GalnoNoService.getTipsManager(GalnoNoService.this) != null) {
                            GalnoNoService.getTipsManager(GalnoNoService.this).setStatusText(packageName);
                        }
                        if (GalnoNoService.getActionPanel(GalnoNoService.this) != null
                                && GalnoNoService.getActionPanel(GalnoNoService.this).isShown() && isActivity) {
                            ActionPanel panel = GalnoNoService.getActionPanel(GalnoNoService.this);
                            GalnoNoService service2 = GalnoNoService.this;
                            panel.recordOpenApp(service2.currentPackage2, service2.currentActivity);
                        }
                        // Below API 18, and only while bit 0x20000 of the top-detect flags is set,
                        // the shadow state is turned off for the listed camera activity and the
                        // second listed package, and turned on for everything else. A post is made
                        // only when the overlay's visibility would actually change.
                        if (AndroidVersion.getSdkInt() < 18 && (GalnoNoService.getTopDetectParams(GalnoNoService.this).flags & 0x20000) != 0) {
                            if ("com.whatsapp".equals(GalnoNoService.this.currentPackage2)
                                    && "com.whatsapp.camera.CameraActivity".equals(GalnoNoService.this.currentActivity)
                                    || "com.tencent.mtt".equals(GalnoNoService.this.currentPackage2)) {
                                if (GalnoNoService.getOverlayView(GalnoNoService.this).isShown()) {
                                    FooApp.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            GalnoNoService.applyShadowState(GalnoNoService.this, false);
                                        }
                                    });
                                }
                            } else if (!GalnoNoService.getOverlayView(GalnoNoService.this).isShown()) {
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        GalnoNoService.applyShadowState(GalnoNoService.this, true);
                                    }
                                });
                            }
                        }
                        // On API 26, or when the device check passes, each activity switch also
                        // updates the settings flag for the new package and activity.
                        if ((AndroidVersion.getSdkInt() == 26 || DeviceUtils.isRealme()) && isActivity) {
                            GalnoNoService service2 = GalnoNoService.this;
                            updateSettingsFlag(service2.currentPackage2, service2.currentActivity);
                        }
                    }
                    // The icon refresh is skipped only when the icon is hidden and the input is
                    // shown at the same time.
                    if (!GalnoNoService.isIconHidden(GalnoNoService.this) || !GalnoNoService.isInputShown(GalnoNoService.this)) {
                        GalnoNoService service1 = GalnoNoService.this;
                        service1.handler.post(service1.updateIconRunnable);
                        return;
                    }
                }
            }
        }

        @Override
        public void setItems(List lines, String text, boolean finish) {
            StateGuard.check();
        }

        @Override
        public boolean isAdbConnected() {
            return GalnoNoAdbClient.isConnected();
        }

        @Override
        public void startOcr() {
            try {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        GalnoNoService.this.handleOcrResult(true, null, false, null);
                    }
                });
            } catch (Exception e) {}
        }

        @Override
        public void onWindowList(List list, int type) {
            WindowOverlayView overlay = GalnoNoService.this.actionManager;
            WindowTextGetter.getInstance().update(list);
        }

        @Override
        public int getIconHeight() {
            // This is the raw stored height, not getEffectiveHeight, so it may be an unset value
            // of 10 or less.
            return GalnoNoService.this.layoutState.getHeight();
        }

        @Override
        public void setLabel(String label, boolean isOcrText) {
            // Empty labels are dropped before any usage event is scheduled.
            if (AndroidUtils.isEmpty(label)) {
                return;
            }
            UsageStatManager.scheduleEvent(54);
            // All label handling runs 100 ms later on the main handler.
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With the app keyboard enabled and secure settings writable, the label is
                        // typed through the app's own input method rather than passed to
                        // handleOcrResult.
                        if (AppSettings2.getInstance().getBoolean("fvKeyboardEnable", false) && PermissionUtils.hasWriteSecureSettings()) {
                            Object[] defaultInput = AndroidUtils.getCurrentInputMethodInfo();
                            String galnoNoInput = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.galnono_inputmethod);
                            // Index 1 of the input method info holds the name matched against the
                            // app's input method label. Index 0 is the id used to switch back
                            // later.
                            if (FooInputMethodService.instance != null && defaultInput != null && ((String) defaultInput[1]).contains(galnoNoInput)) {
                                FooInputMethodService.instance.commitText(label);
                                return;
                            }
                            // adbConnected stays true for the whole temporary input method switch
                            // and is set back to false when the delayed task ends, whether or not
                            // the commit happened.
                            GalnoNoService.this.adbConnected = true;
                            PermissionUtils.setDefaultInputMethod(AndroidUtils.getInputMethodComponent());
                            // 500 ms gives the switch time to take effect. The previous input
                            // method is restored only if the commit went through.
                            FooApp.workHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Object[] currentInput = AndroidUtils.getCurrentInputMethodInfo();
                                    if (FooInputMethodService.instance != null && currentInput != null && ((String) currentInput[1]).contains(galnoNoInput)) {
                                        FooInputMethodService.instance.commitText(label);
                                        FooInputMethodService.instance.switchInputMethod((String) defaultInput[0]);
                                    }
                                    GalnoNoService.this.adbConnected = false;
                                }
                            }, 500L);
                            return;
                        }
                        GalnoNoService.this.handleOcrResult(true, label, isOcrText, null);
                    } catch (Exception e) {}
                }
            }, 100L);
        }

        @Override
        public void setSize(int x, int y) {
            GalnoNoService service = GalnoNoService.this;
            int size = service.layoutState.width;
            // x and y are the icon's center. For example, a width of 120 at x 500 gives a left
            // edge of 440.
            int left = x - size / 2;
            int top = y - size / 2;
            GalnoNoService.setFloatBothSides(service, AppSettings2.getInstance().getBoolean("float_on_both_side", false));
            GalnoNoService.this.floatIcon.getLayoutParams().x = left;
            GalnoNoService.this.floatIcon.getLayoutParams().y = top;
            int iconX = GalnoNoService.this.floatIcon.getLayoutParams().x;
            GalnoNoService service1 = GalnoNoService.this;
            FloatIconState state = service1.layoutState;
            // The icon counts as on the left when its left edge is at most half the free
            // horizontal travel. For example, with a screen width of 1080 and an icon width of
            // 120, the threshold is 480.
            boolean leftSide = iconX <= (state.screenWidth - state.width) / 2;
            GalnoNoService.updateIconBounds(service1, service1.floatIcon.getLayoutParams().x, GalnoNoService.this.floatIcon.getLayoutParams().y);
            boolean finalLeftSide = leftSide;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    GalnoNoService.getBackupFloatIcon(GalnoNoService.this).setY(GalnoNoService.this.layoutState.startY);
                    GalnoNoService.getRightIcon(GalnoNoService.this).setY(GalnoNoService.this.layoutState.startY);
                    GalnoNoService.this.floatIcon.requestRefresh();
                    GalnoNoService.setIconEnabled2(GalnoNoService.this, finalLeftSide);
                    AppSettings2 settings = AppSettings2.getInstance();
                    FloatIconState current = GalnoNoService.this.layoutState;
                    // The first argument is true when the screen is wider than it is tall. The
                    // second is 0 for the left side and 1 for the right side.
                    settings.setFloatGravity(current.screenWidth > current.screenHeight, !finalLeftSide ? 1 : 0);
                    GalnoNoService.getBackupFloatIcon(GalnoNoService.this).updateHandleLayout();
                    GalnoNoService.getRightIcon(GalnoNoService.this).updateHandleLayout();
                }
            };
            // View and layout changes must run on the main thread: they run inline when already
            // there, and are posted otherwise.
            if (AndroidUtils.isMainThread()) {
                runnable.run();
                return;
            }
            FooApp.mainHandler.post(runnable);
        }

        @Override
        public void setDebugEnabled(boolean enabled) {
            GalnoNoService.this.actionHandler.refresh();
            GalnoNoService.debugEnabled = enabled;
        }

        @Override
        public void logAppEvent(String packageName, String activityName, int event) {
            UsageStatManager.logAppEvent(packageName, activityName, event);
        }

        @Override
        public void showTip() {
            StateGuard.check();
            GalnoNoService.this.showToastMessage(0, 2);
        }

        boolean checkNotificationState() {
            StateGuard.check();
            throw null;
        }

        @Override
        public long getLongScore(String key, int type) {
            return UsageStatManager.getLongScore(key, type);
        }

        @Override
        public void onLayoutEvent(int event) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    GalnoNoService.handleLayoutEvent(GalnoNoService.this, event);
                }
            });
        }

        public boolean isSecureModeEnabled() {
            return GalnoNoService.this.ggBackEnabled;
        }

        @Override
        public void setCollapsed(boolean collapsed) {
            GalnoNoService.this.isCaptureMode = collapsed;
        }

        @Override
        public void setPosition(int x, int y) {
            StateGuard.check();
            GalnoNoService.this.actionHandler.sendCommand("" + x, null);
        }

        @Override
        public void dispatchText(String text) {
            GalnoNoService.this.handler.post(() -> TextDispatcher.getInstance().dispatch(text));
        }

        @Override
        public void ping() {}

        @Override
        public void onIconSizeChanged() {
            FloatIconState state = GalnoNoService.this.layoutState;
            // The near-edge test uses the old width, so it has to run before the width is replaced
            // by the new icon size.
            boolean nearEdge = FloatIconView.isNearEdge(state.startX, state.screenWidth, state.width);
            GalnoNoService.this.layoutState.width = AppSettings2.getInstance().getIconSize();
            GalnoNoService.this.layoutState.alpha = AppSettings2.getInstance().getIconAlpha();
            FloatIconState current = GalnoNoService.this.layoutState;
            int startX = current.startX;
            int width = current.width;
            int right = startX + width + FloatIconView.SIDE_MARGIN;
            int screenWidth = current.screenWidth;
            // The icon is snapped to the right edge when the new width pushes it, plus
            // SIDE_MARGIN, past the screen, or when it sat at an edge with its center right of the
            // middle. For example, a screen of 1080, startX 1000 and a new width of 120 give
            // startX = offsetX = 960.
            if (right >= screenWidth || nearEdge && startX + width / 2 > screenWidth / 2) {
                // The longer and shorter screen sides are stored whatever the current orientation
                // is.
                int max = Math.max(current.screenHeight, screenWidth);
                FloatIconState latest = GalnoNoService.this.layoutState;
                int min = Math.min(latest.screenHeight, latest.screenWidth);
                AppSettings2.getInstance().setScreenMax(max);
                AppSettings2.getInstance().setScreenMin(min);
                FloatIconState target = GalnoNoService.this.layoutState;
                target.offsetX = target.startX = target.screenWidth - target.width;
            }
            GalnoNoService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (FloatIconSettings.getInstance().getListener() != null) {
                            FloatIconSettings.getInstance().getListener().refresh();
                        }
                        // Both icons take the new size first and have their layout refreshed
                        // afterwards.
                        GalnoNoService.getBackupFloatIcon(GalnoNoService.this).updateIconSize();
                        GalnoNoService.getRightIcon(GalnoNoService.this).updateIconSize();
                        GalnoNoService.getBackupFloatIcon(GalnoNoService.this).refreshLayout();
                        GalnoNoService.getRightIcon(GalnoNoService.this).refreshLayout();
                    } catch (Exception e) {}
                }
            });
        }

        @Override
        public void refreshNotifications() {
            if (AndroidVersion.getSdkInt() >= 18) {
                FooNotificationListenerService.refresh();
            }
        }

        @Override
        public boolean areIconsIdle() {
            // Idle only when both icons are idle.
            return GalnoNoService.getBackupFloatIcon(GalnoNoService.this).isIdle() && GalnoNoService.getRightIcon(GalnoNoService.this).isIdle();
        }
    }
}
