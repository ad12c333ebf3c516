package com.galnono.android.galnono.fvprocess;

import android.Manifest;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import callback.DataCallback;
import callback.ResultListener;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.adb.GalnoNoAdbClient;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.guide.PermissionRequestActivity;
import com.galnono.android.gesture.GesturePanel;

import app.accessibility.AccessServiceManager;
import app.config.GestureConfig;
import app.overlay.WindowOverlayView;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.DisplayUtil;
import app.util2.LogUtil;
import app.util2.NetworkUtil;
import app.util2.ResourceUtil;
import app.util2.RootShell;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;

import accessibility.input.ActionController;
import accessibility.input.BaseAction;
import accessibility.input.DelayAction;
import accessibility.input.GestureAction;
import accessibility.input.GlobalAction;
import accessibility.input.KeyAction;
import accessibility.input.NodeBounds;
import accessibility.input.ScriptTask;
import accessibility.input.ScrollClickTask;
import accessibility.input.ScrollInputAction;
import accessibility.input.StartAppAction;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Service holding the floating icon's layout state, the tasks it posts to handlers, a step runner
 * for ScriptTask actions, and the link to the adb process. Most behaviour lives in the Runnable
 * and callback fields built in the constructor.
 */
public class GalnoNoService extends LocalSocketService {

    /**
     * Geometry and visibility of the floating icon. Fields are public and written directly by
     * other code, so no consistency between them is enforced here.
     */
    public class FloatIconState {

        public int startX;
        public int startY;
        public int offsetY;
        public int width;
        public int screenWidth;
        public int screenHeight;
        private int height;
        public boolean isDocked;
        public boolean locked;
        public int actionY;
        public int eventCount;
        public boolean isHidden;
        public int anchorMode;
        /**
         * defaultHeight and scaledWidth both start at the status bar height, read once when this
         * state object is built.
         */
        public int defaultHeight = DisplayUtil.getStatusBarHeight(FooApp.appContext);
        public boolean isAnimating = false;
        public float maxAlpha = 0.5f;
        public int state = 0;
        public int scaledWidth = DisplayUtil.getStatusBarHeight(FooApp.appContext);
        public int lastX = 0;
        public int lastY = 0;
        public boolean enabled = true;
        public boolean visible = true;

        // Heights of 10 or less count as unset; a docked icon then falls back to the default height.
        public int getHeight() {
            if (height > 10) return height;
            if (isDocked) return defaultHeight;
            return 0;
        }

        /**
         * Raw stored height, without the fallback applied by getHeight, so values of 10 or less
         * come back unchanged.
         */
        public int getHeight2() {
            return height;
        }

        public void setHeight(int h) {
            height = h;
        }
    }

    public static boolean debugEnabled;
    private static int fadeDelay;
    GestureConfig.GestureItem actionConfig;
    private int activeIconCount;
    private ImageView iconImage;
    public WindowManager.LayoutParams iconLayoutParams;
    public WindowOverlayView actionManager;
    private View floatView;
    private WindowManager.LayoutParams panelLayoutParams;
    private View panelView;
    private WindowManager.LayoutParams dockLayoutParams;
    FloatIconView floatIcon;
    private ContentObserver settingsObserver;
    GesturePanel gesturePanel;
    ImageView backgroundImage;
    CircleImageView circleImage;
    TextView gestureLabelText;
    public FloatIconState layoutState;
    boolean gestureEnabled;
    boolean fromDock;
    int dragCount;
    private long downTime;
    private long lastEventTime;
    Handler handler;
    protected boolean active;
    private int dockOffset;
    private boolean rebuildNeeded;
    private boolean appContainerActive;
    private boolean animating;
    private int bitmapCount;
    public final com.galnono.android.galnono.fvprocess.FVMainServiceWrapper actionHandler;
    public String currentPackage2;
    public String currentActivity;
    public boolean fullscreenMode;
    public boolean ggBackEnabled;
    protected ActionCallback eventListener;
    Runnable updateIconRunnable;
    Runnable delayedCheckRunnable;
    private CircleAppContainer appContainer;
    private String pendingPackage3;
    private int pendingFlags;
    String lastPackage;
    private int hideCounter;
    private int dragStartY;
    private ActionPanel actionPanel;
    public boolean isInCircleMode;
    long delayStartTime;
    private Runnable resetRunnable;
    private Runnable helperRunnable;
    private boolean wasShown;
    public boolean forceHidden;
    private int lastAction;

    /**
     * Every field, including those declared below the constructor, gets its starting value here.
     */
    public GalnoNoService() {
        layoutState = new FloatIconState();
        gestureEnabled = false;
        fromDock = false;
        dragCount = 0;
        downTime = 0L;
        lastEventTime = 0L;
        handler = null;
        active = false;
        // The dock offset starts at 12.
        dockOffset = 12;
        rebuildNeeded = false;
        appContainerActive = false;
        animating = false;
        bitmapCount = 0;
        actionHandler = new com.galnono.android.galnono.fvprocess.FVMainServiceWrapper(this);
        currentPackage2 = null;
        currentActivity = null;
        fullscreenMode = false;
        ggBackEnabled = false;
        eventListener = new ActionCallback();
        // Any Throwable from refreshing the icon side is swallowed, so a failed refresh leaves the
        // icon as it was.
        updateIconRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    setIconEnabled2(GalnoNoService.this, floatIcon.isLeftSide());
                } catch (Throwable th) {

                }
            }
        };
        delayedCheckRunnable = new Runnable() {
            @Override
            public void run() {
                setInAppSwitch(GalnoNoService.this, true);
                updateIconVisibilityFor(GalnoNoService.this, getDisplayFlag(GalnoNoService.this));
            }
        };
        appContainer = null;
        pendingPackage3 = null;
        pendingFlags = 0;
        lastPackage = null;
        hideCounter = 0;
        dragStartY = 0;
        actionPanel = null;
        isInCircleMode = false;
        delayStartTime = 0L;
        // Clears delayStartTime before re-laying out, so the delay counts as finished once this
        // runs.
        resetRunnable = new Runnable() {
            @Override
            public void run() {
                delayStartTime = 0L;
                updateDisplayPosition(GalnoNoService.this, 9, false);
                updateIconVisibilityFor(GalnoNoService.this, 0);
            }
        };
        helperRunnable = new Runnable() {
            @Override
            public void run() {
                WindowOverlayView dm = actionManager;
            }
        };
        wasShown = false;
        forceHidden = false;
        lastAction = -1;
        // Acts only while Wi-Fi is connected. It turns on the adb permission pref, clears the
        // restart-on-Wi-Fi flag so this runs once per trigger, and starts the adb command on a new
        // thread rather than the calling one.
        guideRunnable = () -> {
            if (!NetworkUtil.isWifiConnected()) {
                return;
            }
            AppSettings2.getInstance().setBooleanPref("enable_adb_perm", true);
            AppSettings2.getInstance().setBooleanPref("adb_restart_on_wifi", false);
            LogUtil.logError(ADB_TAG, "start adb process on wifi-open");
            new Thread(() -> runAdbCommand(1)).start();
        };
        dismissRunnable = () -> checkLayoutBounds();
        // Does nothing while the screen is off. While the keyguard is locked it re-checks every
        // 1000 ms on the main handler, and once unlocked it posts dismissRunnable 500 ms later on
        // the work handler.
        checkAdbRunnable = () -> {
            if (!ScreenUtils.isScreenOn()) {
                return;
            }

            if (ScreenUtils.isKeyguardLocked()) {
                FooApp.mainHandler.postDelayed(checkAdbRunnable, 1000);
                return;
            }

            FooApp.workHandler.postDelayed(dismissRunnable, 500);
        };
        expanded = false;
        inputShown = false;
        // Acts only when the icon is hidden and the input flag is set. Both flags are cleared
        // before the views are restored, so a second run does nothing.
        layoutChangeTask = new Runnable() {
            @Override
            public void run() {
                if (isIconHidden(GalnoNoService.this)) {
                    if (isInputShown(GalnoNoService.this)) {
                        setLocked2(GalnoNoService.this, false);
                        setInputShown(GalnoNoService.this, false);
                        if (getBackupFloatIcon(GalnoNoService.this) != null) {
                            getBackupFloatIcon(GalnoNoService.this).setVisibility(getGuideOffsetX(GalnoNoService.this));
                            if (getBackupFloatIcon(GalnoNoService.this).getHandleView() != null) {
                                getBackupFloatIcon(GalnoNoService.this)
                                        .getHandleView()
                                        .setVisibility(getIconY(GalnoNoService.this));
                            }
                        }
                        if (getRightIcon(GalnoNoService.this) != null) {
                            getRightIcon(GalnoNoService.this).setVisibility(getLastY(GalnoNoService.this));
                            if (getRightIcon(GalnoNoService.this).getHandleView() != null) {
                                getRightIcon(GalnoNoService.this).getHandleView().setVisibility(getIconCount(GalnoNoService.this));
                            }
                        }
                        if (getGuideFloat(GalnoNoService.this) != null) {
                            getGuideFloat(GalnoNoService.this).setMode(0);
                        }

                        setIconEnabled2(GalnoNoService.this, floatIcon.isLeftSide());
                    }
                }
            }
        };

        updateRunnable = null;
        checkingPermission = false;
        // Polls every second while auto-hide is on, then restores the guide.
        hideCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (isAutoHideEnabled(true)) {
                    setGuideShown(GalnoNoService.this, false);
                    handler.postDelayed(this, 1000L);
                    return;
                }
                try {
                    refreshWindowType();

                    // The pending update task runs at most once and is then cleared.
                    if (getUpdateRunnable(GalnoNoService.this) != null) {
                        getUpdateRunnable(GalnoNoService.this).run();
                        setAfterLayoutTask(GalnoNoService.this, null);
                    }

                    boolean hidden = isGestureActive(GalnoNoService.this);
                    if (!hidden) {
                        setGuideShown(GalnoNoService.this, true);
                        notifyStateChange(GalnoNoService.this);
                    }
                } catch (Exception error) {
                }
            }
        };
        fullScreen = false;
        forceShow = false;
        gestureDetected = false;
        foregroundStarted = false;
        // Starts at construction time so idle checks have a baseline before the first touch.
        lastTouchTime = System.currentTimeMillis();
        guideContainer = null;
        dismissRunnable2 = new Runnable() {
            @Override
            public void run() {
                if (getTipsManager(GalnoNoService.this) != null && getTipsManager(GalnoNoService.this).isShown()) {
                    actionManager.setMoving(false);
                    // Without a display config the mode stays -1 and the last branch is taken,
                    // which shows the default hint.
                    int mode = -1;
                    if (actionManager.getDisplayConfig() != null) {
                        mode = actionManager.getTouchSlop();
                    }

                    if (mode == 0) {
                        getTipsManager(GalnoNoService.this).updateOpHint(getSpacing(), com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_text, null);
                    } else if (mode == 3 || mode == 4) {
                        getTipsManager(GalnoNoService.this).updateOpHint(getVisibleCount(), com.galnono.android.galnono.fvvideoplayer.R.drawable.window_picture_1, null);
                    } else {
                        getTipsManager(GalnoNoService.this).updateOpHint(getMargin(), com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_screenshot_02, null);
                    }
                }
            }
        };
        panelVisible = false;
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                if (getTipsManager(GalnoNoService.this) != null && getTipsManager(GalnoNoService.this).isShown()) {
                    actionManager.setMoving(false);
                    int mode = -1;
                    if (actionManager.getDisplayConfig() != null) {
                        mode = actionManager.getTouchSlop();
                    }

                    // Only mode 0 shows a hint here, and only that case sets panelVisible; other
                    // modes leave it unchanged.
                    if (mode == 0) {
                        panelVisible = true;
                        getTipsManager(GalnoNoService.this).updateOpHint(0xff0288d1, com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_search, null);
                    }
                }
            }
        };
        circleMode = false;
        inMultiWindow = false;
        isBlockedPanel = false;
        rootView = null;
        // Adds a 1x1 overlay view, then removes it again on the next run 200 ms later.
        deferredRunnable = new Runnable() {
            @Override
            public void run() {
                if (getRootView(GalnoNoService.this) == null) {
                    setGuideView(GalnoNoService.this, new View(FooApp.appContext));
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(1, 1,
                            AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, PixelFormat.TRANSPARENT);
                    lp.gravity = Gravity.LEFT | Gravity.TOP;
                    AndroidUtils.addViewToWindow(getWindowManager(GalnoNoService.this), getRootView(GalnoNoService.this), lp);

                    // The next run finds the view set and takes the removal branch, so the overlay
                    // exists for about 200 ms.
                    FooApp.mainHandler.postDelayed(this, 200);
                } else {
                    AndroidUtils.removeViewImmediateSafe(getWindowManager(GalnoNoService.this), getRootView(GalnoNoService.this));
                    setGuideView(GalnoNoService.this, null);
                }
            }
        };
        isTrailing = false;
        // -1 means no step has started. runStepRunnable treats it as the permission-check state
        // before moving to step 0.
        appState = -1;
        scriptTask = null;
        isAnimating = false;
        pendingList = null;
        inputIndex = 0;
        actionCallback = null;
        // Step timeout. The first firing sets isAnimating, cancels the current action and re-arms
        // itself for 2000 ms. A firing while isAnimating is already true stops the run and shows
        // the failure toast. Exceptions are swallowed.
        notifyTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isAnimating) {
                        isAnimating = true;
                        LogUtil.logError("EEE", "time out, cancel execute");
                        FooApp.workHandler.postDelayed(this, 2000);
                        ((BaseAction) scriptTask.actions.get(appState)).cancel();
                    } else {
                        setMoveToTop(GalnoNoService.this, false);
                        ToastUtils.show(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action)
                                + ": "
                                + scriptTask.name
                                + " "
                                + scriptTask.describeAction(appState)
                                + " "
                                + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.task_fail), Toast.LENGTH_LONG);
                    }
                } catch (Exception error) {
                }
            }
        };
        // Step result callback. It always cancels the pending timeout first, so a late timeout
        // cannot fire for a step that has already reported.
        dataListener = new DataCallback() {
            @Override
            public void onData(Object data, Object data2) {
                try {
                    FooApp.workHandler.removeCallbacks(notifyTask);
                    // data must be a Boolean; anything else throws and is swallowed, so the run
                    // stalls. A step advances only on true while the run is still active.
                    if ((Boolean) data && isMoveToTop(GalnoNoService.this)) {
                        appState++;
                        LogUtil.logError("EEE", "start next step");
                        FooApp.workHandler.post(runStepRunnable);
                    } else { // 需要目前激活的才显示失败
                        LogUtil.logError("EEE", "step failed");
                        if (isMoveToTop(GalnoNoService.this)) {
                            setMoveToTop(GalnoNoService.this, false);
                            ToastUtils.show(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action)
                                    + ": "
                                    + scriptTask.name
                                    + " "
                                    + scriptTask.describeAction(appState)
                                    + " "
                                    + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.task_fail), Toast.LENGTH_LONG);

                            // The caller hears about a failure only if the run was active; a
                            // result that arrives after the run has stopped is dropped.
                            if (actionCallback != null) {
                                actionCallback.onData(false, null);
                            }
                        }
                    }
                } catch (Exception error2) {
                }
            }
        };

        actionSetHolder = new ActionController() {
            @Override
            public void setTimeout(int delay) {
                FooApp.workHandler.removeCallbacks(notifyTask);
                FooApp.workHandler.postDelayed(notifyTask, delay * 1000);
            }

            @Override
            public boolean isConnected() {
                return isInCircleMode;
            }

            @Override
            public String getCurrentActivity() {
                // The activity name is reported only in full-screen mode; otherwise callers get
                // null.
                if (fullscreenMode) {
                    return currentActivity;
                }
                return null;
            }

            @Override
            public String getCurrentPackage() {
                try {
                    if (getPackageName().equalsIgnoreCase(currentPackage2) && !ggBackEnabled) {
                        Rect r = new Rect();
                        FooAccessibilityService service = FooAccessibilityService.getInstance();
                        FloatIconState state = layoutState;
                        int width = state.screenWidth;
                        int height = state.screenHeight;
                        throw null;
                    }
                    return currentPackage2;
                } catch (Exception ex) {
                    return currentPackage2;
                }
            }

            @Override
            public int startActivity(String componentName, String className) {
                return -1;
            }

            @Override
            public String getAppName() {
                try {
                    FooAccessibilityService.getInstance();
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            public boolean isServiceRunning() {
                return isMoveToTop(GalnoNoService.this);
            }

            @Override
            public void scheduleRetry(int actionIndex) {
                FooApp.workHandler.removeCallbacks(notifyTask);
                FooApp.workHandler.postDelayed(notifyTask, 8000 * 1000);
                if (isMoveToTop(GalnoNoService.this)) {
                    appState = actionIndex;
                    FooApp.workHandler.post(runStepRunnable);
                }
            }

            @Override
            public void takeScreenshot(ResultListener callback) {
                FooAccessibilityService.getInstance();
                throw null;
            }

            @Override
            public void showLaunchingHint() {
                GalnoNoService.this.showActionHint();
            }

            @Override
            public void dispatchGesture(final int[] points, final long delay, final boolean state, final DataCallback cb2) {
                GalnoNoService.this.performGesture(points, delay, state, cb2);
            }

            @Override
            public void collectNodes(ResultListener cb) {
                FooAccessibilityService.getInstance();
                throw null;
            }

            @Override
            public AccessibilityNodeInfo findNode(String componentId, NodeBounds boundsInfo) {
                FooAccessibilityService.getInstance();
                throw null;
            }

            @Override
            public int getScreenWidth() {
                return layoutState.screenWidth;
            }

            @Override
            public int getScreenHeight() {
                return layoutState.screenHeight;
            }

            @Override
            public boolean performHome() {
                try {
                    FooAccessibilityService.getInstance();
                    throw null;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            public boolean performRecents() {
                try {
                    FooAccessibilityService.getInstance();
                    throw null;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            public boolean performBack() {
                try {
                    FooAccessibilityService.getInstance();
                    throw null;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            public void performGlobalAction(int globalId, final DataCallback cb) {
                GestureConfig.GestureItem gg = new GestureConfig.GestureItem();
                gg.action = globalId;
                GalnoNoService.this.performAction(-1, gg, null, cb);
            }
        };
        // Runs one step of scriptTask at index appState. Each step reports through dataListener,
        // which advances appState and posts this runnable again, so only one step is in flight at
        // a time.
        runStepRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Steps must run on the work handler; a call from the main thread is re-posted
                    // there and returns.
                    if (AndroidUtils.isMainThread()) {
                        FooApp.workHandler.post(this);
                        return;
                    }

                    if (appState == -1) { // 刚开始runStepRunnable
                        if (AccessServiceManager.hasLockPermission(FooApp.appContext)) {
                            FooAccessibilityService.getInstance();
                        }

                        // The run needs WRITE_SECURE_SETTINGS and working accessibility access. If
                        // either is missing, the permission screen opens, the caller gets false
                        // and no step runs.
                        if (!RootShell.hasPermission(Manifest.permission.WRITE_SECURE_SETTINGS) || !AccessServiceManager.refreshAccess(true)) {
                            PermissionRequestActivity.startPermissionActivity(GalnoNoService.this,
                                    ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.record_action),
                                    Boolean.FALSE, 1028, false);
                            if (actionCallback != null) {
                                actionCallback.onData(Boolean.FALSE, null);
                            }
                            return;
                        }
                    }

                    if (appState >= scriptTask.actions.size()) { // 结束
                        setMoveToTop(GalnoNoService.this, false);
                        FooApp.workHandler.removeCallbacks(notifyTask);
                        FooAccessibilityService.getInstance();
                        throw null;
                    }

                    // From here on the run counts as active, which dataListener and scheduleRetry
                    // check before advancing.
                    setMoveToTop(GalnoNoService.this, true);
                    String text = null;
                    if (appState == -1) {
                        appState = 0;
                        FooAccessibilityService.getInstance();
                        throw null;
                    }
                    FooApp.workHandler.removeCallbacks(notifyTask);
                    FooApp.workHandler.postDelayed(notifyTask, 8000); // 8s超时

                    // The cast throws for a non-BaseAction entry, and that lands in the failure
                    // path below.
                    BaseAction action = (BaseAction) scriptTask.actions.get(appState);
                    LogUtil.logError("EEE", "execute item: " + appState);
                    boolean fullScreen;

                    // Each branch hands dataListener to the action and returns; the action reports
                    // back later. An entry of unknown type reports success at once, so the run
                    // skips past it.
                    if (action instanceof StartAppAction) { // 启动APP
                        // Full-screen is set only when a StartAppAction directly follows a
                        // ScrollClickTask. At index 0 there is no previous action, so it is false.
                        fullScreen = appState > 0 && scriptTask.actions.get(appState - 1) instanceof ScrollClickTask;
                        ((StartAppAction) action).execute(dataListener, actionSetHolder, fullScreen);
                        return;
                    } else if (action instanceof ScrollClickTask) { // 点击手势
                        // The mirror case: a click task right after an app start runs full-screen.
                        fullScreen = appState > 0 ? scriptTask.actions.get(appState - 1) instanceof StartAppAction : false;
                        // A node text of "?" marks a click that takes its text from pendingList.
                        // Each use consumes one entry, and when the list runs out, text stays
                        // null.
                        if (pendingList != null && inputIndex < pendingList.size() && "?".equals(((ScrollClickTask) action).nodeText)) {
                            text = (String) pendingList.get(inputIndex);
                            inputIndex++;
                        }
                        ((ScrollClickTask) action).start(dataListener, actionSetHolder, fullScreen, text);
                        return;
                    } else if (action instanceof KeyAction) { // KEY
                        ((KeyAction) action).execute(dataListener, actionSetHolder);
                        return;
                    } else if (action instanceof ScrollInputAction) { // 输入
                        // Input actions take the next pendingList entry whenever one is left, with
                        // no placeholder check. Clicks and inputs share the same inputIndex
                        // cursor.
                        if (pendingList != null && inputIndex < pendingList.size()) {
                            text = (String) pendingList.get(inputIndex);
                            inputIndex++;
                        }
                        ((ScrollInputAction) action).start(dataListener, actionSetHolder, text);
                        return;
                    } else if (action instanceof DelayAction) { // 延时
                        ((DelayAction) action).execute(dataListener, actionSetHolder);
                        return;
                    } else if (action instanceof GlobalAction) { // 全局
                        ((GlobalAction) action).execute(dataListener, actionSetHolder);

                    } else if (action instanceof GestureAction) {
                        ((GestureAction) action).execute(dataListener, actionSetHolder);
                    } else {
                        // 错误数据，无须重试
                        dataListener.onData(true, false);
                    }
                } catch (Exception e) {
                    // Any exception ends the run. The timeout is cleared, the caller gets false,
                    // and a toast names the task and the step that failed.
                    setMoveToTop(GalnoNoService.this, false);
                    FooApp.workHandler.removeCallbacks(notifyTask);
                    try {
                        FooAccessibilityService.getInstance();
                        throw null;
                    } catch (Exception enr) {
                        if (actionCallback != null) {
                            actionCallback.onData(false, null);
                        }

                        StringBuilder sb = new StringBuilder();
                        sb.append(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action));
                        sb.append(": ");
                        sb.append(scriptTask.name);
                        sb.append(" ");
                        sb.append(scriptTask.describeAction(appState));
                        sb.append(" ");
                        sb.append(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.task_fail));
                        String text = sb.toString();
                        ToastUtils.show(text, Toast.LENGTH_LONG);
                    }
                }
            }
        };
        adbObserver = null;
        adbConnected = false;
        // Pending adb replies keyed by request id. Access is guarded by synchronizing on this
        // array.
        adbCallbacks = new SparseArray();
        adbRequestId = new AtomicInteger(1073741823);
        // After the adb process is lost, it waits 3000 ms, re-reads the clipboard-monitor setting
        // and restarts the process on a new thread.
        adbLostRunnable = () -> {
            LogUtil.logError(ADB_TAG, "adb process lost");
            FooApp.workHandler.postDelayed(() -> {
                LogUtil.logError(ADB_TAG, "restart adb process");
                clipMonitorEnabled = AppSettings2.getInstance().getBoolean(KEY_CLIP_MONITOR_ADB, false);
                new Thread(() -> runAdbCommand(1)).start();
            }, 3000);
        };
        clipMonitorEnabled = false;
        // On connect, WRITE_SECURE_SETTINGS is requested through adb only if it is not already
        // held. The reply is only logged, so the grant result is not acted on here.
        adbConnectedRunnable = () -> {
            boolean hasPerm = false;
            hasPerm = RootShell.hasPermission(Manifest.permission.WRITE_SECURE_SETTINGS);
            LogUtil.logError(ADB_TAG, "adb process connected!, has write-secure perm:" + hasPerm);
            if (!hasPerm) {
                sendAdbCommand(GalnoNoAdbClient.buildPermsRequest(new String[]{FooApp.appContext.getPackageName()}, new String[]{
                                Manifest.permission.WRITE_SECURE_SETTINGS
                        }),
                        (Consumer<BinaryBundle>) reply -> {
                            LogUtil.logError(ADB_TAG, "Grant WriteSecureSettings " + RootShell.hasPermission(Manifest.permission.WRITE_SECURE_SETTINGS));
                        }
                );
            }

            // If the clipboard monitor setting is on, a cancel is sent; otherwise the monitor
            // state is checked.
            if (clipMonitorEnabled) {
                GalnoNoAdbClient.sendCancel();
            } else {
                checkClipboardMonitor();
            }
            // Clearing this flag stops the Wi-Fi trigger from starting the adb process again after
            // a successful connect.
            AppSettings2.getInstance().setBooleanPref("adb_restart_on_wifi", false);
        };
        adbResultConsumer = (Consumer<byte[]>) data -> {
            LogUtil.logError(ADB_TAG, "fv get Adb cmd result.");
            // A reply is parsed only if some request is pending. A missing id reads as 0.
            if (adbCallbacks.size() > 0) {
                BinaryBundle repbb = BinaryBundle.parse(data);
                int id = (Integer) repbb.get("id", 0);
                Consumer consumer = null;
                // Lookup and removal happen under one lock, so each reply is delivered to its
                // consumer at most once.
                synchronized (adbCallbacks) {
                    consumer = (Consumer) adbCallbacks.get(id);
                    adbCallbacks.remove(id);
                }
                if (consumer != null) {
                    consumer.accept(repbb);
                    return;
                }
            }

            // No pending request matches the reply: hand it to the main UI service.
            LogUtil.logError(ADB_TAG, "call mainUI Service adbCmd cb.");
            actionHandler.sendBytes(data);
        };
        adbReady = false;
        cleanupRunnable = () -> actionHandler.cleanup();
    }

    /**
     * These fields have no initializers, so the constructor's assignments are the values they
     * start with. An initializer added here would run before the constructor body and then be
     * overwritten.
     */
    Runnable guideRunnable;
    Runnable dismissRunnable;
    Runnable checkAdbRunnable;
    private boolean expanded;
    private boolean inputShown;
    Runnable layoutChangeTask;
    private Runnable updateRunnable;
    private boolean checkingPermission;
    Runnable hideCheckRunnable;
    private boolean fullScreen;
    private boolean forceShow;
    private boolean gestureDetected;
    private boolean foregroundStarted;
    long lastTouchTime;
    private CircleGuideContainer guideContainer;
    private Runnable dismissRunnable2;
    boolean panelVisible;
    private Runnable hideRunnable;
    private boolean circleMode;
    private boolean inMultiWindow;
    private boolean isBlockedPanel;
    private View rootView;
    private Runnable deferredRunnable;
    private boolean isTrailing;
    int appState;
    ScriptTask scriptTask;
    boolean isAnimating;
    List pendingList;
    int inputIndex;
    DataCallback actionCallback;
    Runnable notifyTask;
    DataCallback dataListener;
    ActionController actionSetHolder;
    Runnable runStepRunnable;
    ContentObserver adbObserver;
    public boolean adbConnected;
    SparseArray adbCallbacks;
    AtomicInteger adbRequestId;
    Runnable adbLostRunnable;
    private static final String ADB_TAG = "FVADB";
    private static final String KEY_CLIP_MONITOR_ADB = "clip_adb_monitor_enable";
    boolean clipMonitorEnabled;
    Runnable adbConnectedRunnable;
    Consumer adbResultConsumer;
    boolean adbReady;
    Runnable cleanupRunnable;
}
