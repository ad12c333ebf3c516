package com.galnono.android.galnono.fvprocess;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import androidx.core.app.NotificationManagerCompat;

import c0.DataCallback;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.StoragePaths;
import com.galnono.android.adb.AdbConnector;
import com.galnono.android.adb.GalnoNoAdbClient;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.screencapture.MultiCapturePanel;
import com.galnono.android.galnono.screencapture.ScreenRecorderFloatButton;
import com.galnono.android.galnono.screencapture.ScreenRecorderManager;

import app.config.AppHideConfig;
import app.config.NotifyConfig;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import app.ai2.AiButton;
import app.capture.CircleOverlayView;
import app.util2.AndroidUtils;
import app.util2.AndroidVersion;
import app.util2.BinaryBundle;
import app.util2.LogUtil;
import app.util2.NetworkUtil;
import app.util2.ResourceUtil;
import app.util2.RootShell;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;
import app.overlay.ActionManager;
import app.permission2.PermissionManager;
import accessibility.input.ActionList;

public class GalnoNoService extends LocalSocketService {

    // ---- 基础配置字段 ----
    private static int idleTimeout;
    private static int fadeDelay;

    // ---- 核心组件 ----
    public FloatIconState layoutState = new FloatIconState();
    private WindowManager windowManager;
    boolean gestureEnabled = false;
    boolean fromDock = false;
    int dragCount = 0;
    private Notification notification;
    private RemoteViews notificationViews;
    private FrameLayout circleFrame;
    FloatIconView floatIcon;
    private FloatIconView rightIcon;
    private FloatIconView leftIcon;
    private WindowManager.LayoutParams panelLayoutParams;
    public WindowManager.LayoutParams dockLayoutParams;
    private WindowManager.LayoutParams backgroundLayoutParams;
    private WindowManager.LayoutParams iconLayoutParams;
    private View floatView;
    private ImageView iconImage;
    TextView gestureLabelText;
    private CircleImageView avatarView;

    private boolean circleShown = false;
    private long downTime = 0L;
    Handler handler = null;
    protected boolean hiddenByUser = false;
    private boolean pendingFlag = false;
    private boolean dragging = false;
    private ContentObserver settingsObserver;
    private int bitmapCount = 0;

    public final FVMainServiceWrapper actionHandler = new FVMainServiceWrapper(this);
    private String currentPackage = null;
    public String currentPackage2 = null;
    public String currentActivity = null;
    public boolean ggBackEnabled = false;
    public boolean isCaptureMode = false;

    private MultiCapturePanel capturePanel = null;

    private int lastEdge = 0;
    protected ActionCallback eventListener = new ActionCallback();

    /**
     * Errors while updating the icon are swallowed so the posted runnable never crashes the
     * handler thread.
     */
    Runnable updateIconRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                setIconEnabled2(GalnoNoService.this, floatIcon.isLeftSide());
            } catch (Throwable ignored) {
            }
        }
    };
    Runnable delayedCheckRunnable = new Runnable() {
        @Override
        public void run() {
            setInAppSwitch(GalnoNoService.this, true);
            updateIconVisibilityFor(GalnoNoService.this, getDisplayFlag(GalnoNoService.this));
        }
    };
    private CircleAppContainer appContainer = null;
    private String pendingPackage = null;
    String lastPackage = null;
    private boolean inputFocused = false;
    private AiButton actionMenu = null;
    private FloatTouchListener touchListener = new FloatTouchListener();
    long delayStartTime = 0L;

    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing delayStartTime marks the delayed state as finished before the position and
            // visibility are reset.
            GalnoNoService.this.delayStartTime = 0L;
            updateDisplayPosition(GalnoNoService.this, 9, false);
            updateIconVisibilityFor(GalnoNoService.this, 0);
        }
    };

    private Runnable helperRunnable = new Runnable() {
        @Override
        public void run() {
            ActionManager manager = GalnoNoService.this.actionManager;
        }
    };

    private Runnable currentAppUpdater = new Runnable() {

        @Override
        public void run() {
            // With no value, currentApp is cleared and nothing is forwarded.
            String p1 = actionHandler.getStringP1();
            if (p1 != null) {
                currentApp = p1;
                actionHandler.sendStringV3(p1);
                return;
            }
            currentApp = null;
        }
    };
    int dockEdge = 0;
    private boolean wasShown = false;
    boolean flagTwo = false;
    private Thread looperThread = null;
    public boolean forceHidden = false;
    private int lastAction = -1;

    Runnable layoutChangeTask;
    Runnable hideCheckRunnable;

    private boolean fullScreen;
    private boolean forceShow;
    private boolean gestureDetected;
    private boolean foregroundStarted;
    private View rootView;
    private Runnable deferredRunnable;
    private boolean isTrailing;
    int appState;

    /**
     * 切换悬浮窗的显示/隐藏状态
     *
     * @param visible 是否显示悬浮窗
     */
    public void setInputMode(boolean visible) {
        // 非 O 及以上版本时：切换窗口类型
        if (!AndroidUtils.isOreoOrLater()) {
            if (CircleOverlayView.isAvailable()) {
                ensureBackgroundView().applyOverlayWindowType(visible);
            }
            // 捕获面板
            if (capturePanel != null && capturePanel.isShown()) {
                capturePanel.refreshWindowTypesAccessibility();
            }
            // 录屏按钮
            ScreenRecorderManager.getInstance().setPanelsVisible(visible);

            // 获取期望的窗口类型
            int expectedType = AndroidUtils.overlayWindowType(2010);
            if (floatIcon.getLayoutParams().type != expectedType) {
                // Finish any touch in progress before the icon windows are rebuilt, so no drag is
                // left half-handled on a removed window.
                if (touchListener.isTouchHandled()) {
                    touchListener.onTouchUp(0);
                }
                leftIcon.setType(expectedType);
                rightIcon.setType(expectedType);
                layoutState.isHidden = true;
                actionHandler.sendLayout(floatIcon.getTargetX(false), layoutState.startY, true);
                backgroundLayoutParams.type = expectedType;
                dockLayoutParams.type = expectedType;
                // Views are removed and added again so the new type set on the layout params takes
                // effect.
                reattachAllViews();
            }
        }

        if (visible) {
            // 显示时，启动定时检查任务
            if (floatIcon.getLayoutParams().type == AndroidUtils.overlayWindowType(2010)) {
                handler.postDelayed(hideCheckRunnable, 1000L);
            } else {
                handler.removeCallbacks(hideCheckRunnable);
            }
        } else {
            // 隐藏时，移除延迟隐藏任务
            handler.removeCallbacks(hideCheckRunnable);
        }
    }

    void runAdbCommand(int count) {
        if (GalnoNoAdbClient.isConnected()) {
            LogUtil.logError("FVADB", "adb process ready!");
            closeWifiDebug();
            return;
        }

        boolean isAdbEnabled = false;
        // The flag is reset only on the first attempt. A retry keeps the value set earlier, so
        // closeWifiDebug still knows this service enabled Wi-Fi debugging.
        if (count == 1) {
            adbReady = false;
        }

        // From the fourth attempt on, give up: clear the ADB preference so later starts skip this
        // path, and turn Wi-Fi debugging back off if this service turned it on. Attempts 1 to 3
        // are the only ones that try to connect.
        if (count >= 4) {
            AppSettings2.getInstance().setBooleanPref("enable_adb_perm", false);
            closeWifiDebug();
            checkClipboardMonitor();
            return;
        }

        if (AppSettings2.getInstance().getBoolean("enable_adb_perm", false)) {
            if (!AppSettings2.getInstance().getBoolean("adb_pair_device", false)) {
                AppSettings2.getInstance().setBooleanPref("enable_adb_perm", false);
                LogUtil.logError("FVADB", "adb device not pair");
                closeWifiDebug();
                return;
            }

            // ADB over Wi-Fi needs a Wi-Fi link. The preference is switched off and
            // adb_restart_on_wifi is recorded instead, with no retry here.
            if (!NetworkUtil.isWifiConnected()) {
                AppSettings2.getInstance().setBooleanPref("enable_adb_perm", false);
                AppSettings2.getInstance().setBooleanPref("adb_restart_on_wifi", true);
                return;
            }

            ContentResolver contentResolver = getContentResolver();
            if (Settings.Global.getInt(contentResolver, "adb_wifi_enabled", 0) == 1) {
                isAdbEnabled = true;
            }
            LogUtil.logError("FVADB", "get adb port, adb wifi enabled: " + isAdbEnabled);

            // Turning Wi-Fi debugging on needs WRITE_SECURE_SETTINGS. Without it the method
            // returns and leaves the preference as it is.
            if (!isAdbEnabled) {
                if (!RootShell.hasPermission("android.permission.WRITE_SECURE_SETTINGS")) {
                    LogUtil.logError("FVADB", "adb wifi not open, no write secure perm");
                    return;
                }

                LogUtil.logError("FVADB", "open wifi debug");
                Settings.Global.putInt(contentResolver, "adb_wifi_enabled", 1);
                Settings.Global.putInt(contentResolver, "adb_enabled", 1);
                Settings.Global.putLong(contentResolver, "adb_allowed_connection_time", 0L);
                // adbReady is set true only here, when this service enabled Wi-Fi debugging
                // itself. closeWifiDebug uses it so a setting the user turned on is left alone.
                adbReady = true;
            }

            // Wait longer (5000 ms) when debugging was just switched on, because the port may not
            // be published yet. Wait 3000 ms when it was already on.
            int timeout = isAdbEnabled ? 3000 : 5000;
            final int currentCount = count;
            AdbConnector.waitForAdbPort(timeout, (networkReady, port) -> {
                if (((Boolean) networkReady)) {
                    Integer portNum = (Integer) port;
                    if (portNum > 0) {
                        LogUtil.logError("FVADB", "run shell cmd to start adb process");
                        AdbConnector.startShizukuServer(portNum, (Consumer<Boolean>) success -> {
                            if (!success) {
                                LogUtil.logError("FVADB", "start adb process failed");
                                AppSettings2.getInstance().setBooleanPref("enable_adb_perm", false);
                                closeWifiDebug();
                                return;
                            }

                            // After the server starts, check again in about 3 s on a new thread
                            // with count + 1. The first branch of this method ends the loop once
                            // the client is connected.
                            FooApp.workHandler.postDelayed(() -> {
                                LogUtil.logError("FVADB", "check adb process");
                                new Thread(() -> runAdbCommand(currentCount + 1)).start();
                            }, 3001L);
                        });
                        return;
                    }
                }
                LogUtil.logError("FVADB", "get adb port failed: " + networkReady + ", " + port);
                AppSettings2.getInstance().setBooleanPref("enable_adb_perm", false);
            });
        } else {
            LogUtil.logError("FVADB", "adb process no need start");
            checkClipboardMonitor();
        }
    }

    /**
     * 隐藏所有捕获面板（录屏、截图等）
     */
    public void hideCapturePanels() {
        // 隐藏所有录屏/截图面板
        ScreenRecorderManager.getInstance().hideAllPanels();

        if (appContainer != null) {
            appContainer.initGestures();
        }

        if (capturePanel != null) {
            capturePanel.refreshIfShown();
        }
    }

    public void showAvatarView() {
        // View access is limited to the main thread. Calls from other threads are posted to the
        // handler, and failures are ignored.
        if (AndroidUtils.isMainThread()) {
            try {
                avatarView.setVisibility(View.VISIBLE);
                floatIcon.requestRefresh();
            } catch (Exception ignored) {
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        getAvatarView(GalnoNoService.this).setVisibility(View.VISIBLE);
                        floatIcon.requestRefresh();
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    public void refreshLayout() {
        // Always posted, even from the main thread, so the layout refresh runs after the current
        // message finishes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayoutNow();
            }
        });
    }

    public void refreshLayoutNow() {
        try {
            // ensure window type is right
            if (appContainer != null && appContainer.isShown()) {
                // 应用容器显示中，切换窗口类型
                if (!layoutState.isHidden) {
                    leftIcon.setType(AndroidUtils.overlayWindowType(2010));
                    rightIcon.setType(AndroidUtils.overlayWindowType(2010));
                    layoutState.isHidden = true;
                }
            } else if (layoutState.isHidden && (!AppSettings2.getInstance().isShownOnLockScreen()
                    || !ScreenUtils.isKeyguardLocked() && !eventListener.isInForeground())) {
                // 应用容器未显示，恢复窗口类型
                leftIcon.setType(AndroidUtils.overlayWindowType(2003));
                rightIcon.setType(AndroidUtils.overlayWindowType(2003));
                layoutState.isHidden = false;
            }

            leftIcon.setType(AndroidUtils.overlayWindowType(2003));
            rightIcon.setType(AndroidUtils.overlayWindowType(2003));
            // 重新附加窗口
            leftIcon.resetWindows();
            rightIcon.resetWindows();

            // 重新附加子视图
            if (circleFrame.isAttachedToWindow()) {
                AndroidUtils.removeViewImmediateSafe(windowManager, circleFrame);
                AndroidUtils.addViewToWindow(windowManager, circleFrame, dockLayoutParams);
            }

            floatIcon.endDragging(true);

            // 重新附加录屏按钮
            if (ScreenRecorderFloatButton.isRecording()) {
                ScreenRecorderFloatButton.getInstance().reattachView();
            }

            // 重新附加菜单按钮
            if (actionMenu != null && actionMenu.isHidden()) {
                actionMenu.reattach();
            }

        } catch (Exception e) {
        }
    }

    /**
     * The avatar window is re-added only while the circle is shown. The circle frame and both icon
     * windows are always re-added.
     */
    public void reattachAllViews() {
        // 重新附加头像视图
        if (circleShown) {
            AndroidUtils.removeViewImmediateSafe(windowManager, avatarView);
            AndroidUtils.addViewToWindow(windowManager, avatarView, backgroundLayoutParams);
        }

        AndroidUtils.removeViewImmediateSafe(windowManager, circleFrame);
        AndroidUtils.addViewToWindow(windowManager, circleFrame, dockLayoutParams);
        leftIcon.reattachWindows();
        rightIcon.reattachWindows();

    }

    public void updateAdbState() {
        // From API 33 posting notifications needs a runtime permission. Without it, permission is
        // requested and the method returns with fullScreen false, so the next call rebuilds the
        // icon state and notification.
        if (AndroidVersion.getSdkInt() >= 33) {
            if (!NotificationManagerCompat.from(FooApp.appContext).areNotificationsEnabled()) {
                // ggBackEnabled is captured at request time, so the later flag is sent only if it
                // was on when the permission was asked for.
                forceShow = ggBackEnabled;
                fullScreen = false;
                FooApp.mainHandler.post(() -> {
                    LogUtil.logError("GalnoNoService", "Should show permission");
                    PermissionManager.getInstance().requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, new NotificationPermissionCallback(GalnoNoService.this),
                            true, null, () -> {
                                if (ggBackEnabled) {
                                    actionHandler.sendTwoFlags(true, true);
                                }
                            }, FooApp.appContext, FooApp.appPackage,
                            ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.setting_notification_icon), false, null, false);
                });
                return;
            }
            // fullScreen makes the rebuild run once until it is reset.
            if (!fullScreen) {
                refreshIconState();
                refreshNotification();
                fullScreen = true;
                if (forceShow) {
                    actionHandler.sendFlagQ(true);
                }
            }
        } else if (!NotifyConfig.loaded) {
            // Below API 33, the notification config is loaded once and the icon and notification
            // are refreshed after that.
            NotifyConfig.load(false);
            refreshIconState();
            refreshNotification();
        }
    }

    public void refreshIconVisibility() {
        // A focused input always wins over the bitmap count: the flag is 3 whatever bitmapCount
        // holds.
        int flag = inputFocused ? 3 : bitmapCount;
        updateIconVisibility(flag);
    }

    public void scheduleDeferredNow() {
        scheduleDeferred(0);
    }

    /**
     * Only undoes what runAdbCommand switched on; see adbReady.
     */
    void closeWifiDebug() {
        if (adbReady) {
            LogUtil.logError("FVADB", "close wifi debug");
            Settings.Global.putInt(getContentResolver(), "adb_wifi_enabled", 0);
        }
    }

    /**
     * When rootView exists, the delay is always 100 ms and delayMs is ignored. Otherwise 0 posts
     * at once, e.g. scheduleDeferred(250) runs after 250 ms. Any earlier pending run is removed
     * first, so only one stays queued.
     */
    public void scheduleDeferred(int delayMs) {
        // Remove any pending deferred run and post new one
        FooApp.mainHandler.removeCallbacks(deferredRunnable);
        if (rootView != null) {
            FooApp.mainHandler.postDelayed(deferredRunnable, 100L);
        } else if (delayMs == 0) {
            FooApp.mainHandler.post(deferredRunnable);
        } else {
            FooApp.mainHandler.postDelayed(deferredRunnable, delayMs);
        }
    }


    /**
     * Order of precedence: an explicit lastAction of 0 or 1, then the lock-screen rule (3), then
     * the mode-wide config option, then capture mode (1), then per-package options. An exception
     * in the first checks falls through to the config-based result.
     */
    public int getHideOptions() {
        try {
            if (lastAction == 0 || lastAction == 1) {
                return lastAction;
            }

            // 检查是否应该隐藏悬浮球（基于锁屏设置）
            if (!AppSettings2.getInstance().isShownOnLockScreen() && eventListener.isInForeground()) {
                return 3;
            }
        } catch (Exception e) {

        }


        if (AppHideConfig.getModeHideOption() != 0) return AppHideConfig.getModeHideOption();

        int mode = AppHideConfig.getDefaultHide();
        if (isCaptureMode) {
            return 1;
        } else if (ggBackEnabled) {
            int remotePid = actionHandler.getRemotePid();
            if (remotePid != -1) {
                int keyboardHeight = getEffectiveKeyboardHeight(remotePid);
                // A result of 0 while forceHidden is set is replaced by the configured hide mode.
                // The same rule applies to the final return.
                return keyboardHeight == 0 && forceHidden ? AppHideConfig.getHideOptionMode() : keyboardHeight;
            }
        }

        if (ggBackEnabled) {
            boolean locked = ScreenUtils.isKeyguardLocked();
            if (locked) {
                // On the lock screen, checkX1 chooses between the package's hide option and its
                // default one.
                mode = actionHandler.checkX1() ? AppHideConfig.getHideOption(getPackageName(), null)
                        : AppHideConfig.getDefaultHideOption(getPackageName(), null);
            } else if (layoutState.getHeight2() == 0) {
                mode = AppHideConfig.getHideOption(getPackageName(), null);
            } else {
                mode = AppHideConfig.getDefaultHideOption(getPackageName(), null);
            }
        } else {
            if (!AndroidUtils.isEmpty(currentPackage2)) {
                FooAccessibilityService.getInstance();
                currentActivity = currentPackage2 = currentPackage = null;
            }
        }

        int result = getEffectiveKeyboardHeight(mode);
        return result == 0 && forceHidden ? AppHideConfig.getHideOptionMode() : result;
    }

    /**
     * flagTwo stays true for 10 s, matching the ": 10s" shown in the toast. After that the icon
     * position is refreshed.
     */
    public void showHiddenToast() {
        flagTwo = true;
        ToastUtils.show(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.app_name) + StoragePaths.separator
                + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.app_hidden) + ": 10s", 1000);
        FooApp.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flagTwo = false;
                refreshIconPosition();
            }
        }, 10000L);
    }

    /**
     * Synchronized and guarded by gestureDetected, so the notification is torn down at most once
     * per detection. While dragging, stopping the foreground state removes it. Otherwise it is
     * cancelled by its id. The cached views are cleared so refreshNotification builds them again.
     */
    public synchronized void refreshIconState() {
        if (gestureDetected) {
            gestureDetected = false;
            try {
                if (foregroundStarted) {
                    foregroundStarted = false;
                }
                if (dragging) {
                    AndroidUtils.stopForegroundSafe(this, true);
                } else {
                    NotificationManager manager = (NotificationManager) getSystemService("notification");
                    manager.cancel(1769237665);
                }
                notificationViews = null;
                notification = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void queryWindowInfo(int[] targetBounds, long timeoutMs, boolean fastCheck, DataCallback callback) {
        FooAccessibilityService.getInstance();
    }




    /**
     * Showing is allowed again before the layout task runs, so the task can make the icons
     * visible.
     */
    public void applyLayoutChange() {
        leftIcon.setVisibleAllowed(true);
        rightIcon.setVisibleAllowed(true);
        if (AndroidUtils.isMainThread()) {
            layoutChangeTask.run();
        } else {
            FooApp.mainHandler.post(layoutChangeTask);
        }
        actionHandler.setFlagAsync(true);
    }


    // ==================== ADB 命令队列机制 ====================
    AtomicInteger adbRequestId;
    SparseArray adbCallbacks;
    boolean adbReady;

    /**
     * The callback is stored under the request id before the data is sent, so a reply can be
     * matched to it by id.
     */
    public void sendAdbRequest(BinaryBundle request, Consumer callback) {
        int reqId = adbRequestId.getAndAdd(1);
        if (reqId < 1073741823) {
            adbRequestId.set(1073741823);
        }

        request.putInt("id", reqId);
        adbCallbacks.put(reqId, callback);
        GalnoNoAdbClient.sendData(request.toBytes());
    }




    // ==================== 脚本执行机制 ====================

    // 脚本执行状态
    ActionList scriptTask;
    boolean isAnimating;
    List pendingList;
    int inputIndex;
    DataCallback actionCallback;

    Runnable runStepRunnable;

    /**
     * Scripts need API 19 or higher. A null list or an older platform reports FALSE to the
     * callback at once.
     */
    public void startScript(ActionList actionList, List args, DataCallback callback) {

        if (actionList == null || AndroidVersion.getSdkInt() < 19) {
            if (callback != null) {
                callback.onData(Boolean.FALSE, null);
            }
            return;
        }

        // Only one script runs at a time. While isTrailing is set, the new request is refused with
        // a toast and FALSE.
        if (isTrailing) {
            ToastUtils.show(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.service_running)
                    + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.msg_waiting), 1);
            if (callback != null) {
                callback.onData(Boolean.FALSE, null);
                return;
            }
            return;
        }

        // All per-run state is reset before the first step is posted to the work thread. A new run
        // therefore never sees the previous run's index, arguments or callback.
        appState = -1;
        scriptTask = actionList;
        isAnimating = false;
        pendingList = args;
        inputIndex = 0;
        actionCallback = callback;
        FooApp.workHandler.post(runStepRunnable);

    }




    protected void performSimpleAction(int action) {
        performAction(action, null, null, null);
    }

    /**
     * On API 28+, the current visibility of both icons and their handles is saved before they are
     * hidden. Showing is then blocked with setVisibleAllowed(false), which applyLayoutChange
     * reverses.
     */
    public void resetIconLayout() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    if (isIconHidden(GalnoNoService.this)) {
                        return;
                    }
                    setInputShown(GalnoNoService.this, true);
                    setLocked2(GalnoNoService.this, true);
                    if (AndroidVersion.getSdkInt() >= 28) {
                        setGuideOffsetX(GalnoNoService.this, getBackupFloatIcon(GalnoNoService.this).getVisibility());
                        setIconY(GalnoNoService.this, getBackupFloatIcon(GalnoNoService.this).getHandleView().getVisibility());
                        setLastX(GalnoNoService.this, getRightIcon(GalnoNoService.this).getVisibility());
                        setIconStyle(GalnoNoService.this, getRightIcon(GalnoNoService.this).getHandleView().getVisibility());
                        getBackupFloatIcon(GalnoNoService.this).setVisibility(View.GONE);
                        getBackupFloatIcon(GalnoNoService.this).getHandleView().setVisibility(View.GONE);
                        getRightIcon(GalnoNoService.this).setVisibility(View.GONE);
                        getRightIcon(GalnoNoService.this).getHandleView().setVisibility(View.GONE);
                        getBackupFloatIcon(GalnoNoService.this).setVisibleAllowed(false);
                        getRightIcon(GalnoNoService.this).setVisibleAllowed(false);
                        getGuideFloat(GalnoNoService.this).setVisibility(View.GONE);
                        return;
                    }
                    setIconEnabled2(GalnoNoService.this, floatIcon.isLeftSide());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };


        // View changes must happen on the main thread. Off it, the task is posted instead.
        if (AndroidUtils.isMainThread()) {
            task.run();
        } else {
            FooApp.mainHandler.post(task);
        }

        actionHandler.setFlagAsync(false);
    }

}
