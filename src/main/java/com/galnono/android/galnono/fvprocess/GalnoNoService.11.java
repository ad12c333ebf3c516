package com.galnono.android.galnono.fvprocess;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import callback.DataCallback;
import com.galnono.android.AppSettings2;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.ShadowActivity;
import com.galnono.android.galnono.ShortcutUtils;
import com.galnono.android.galnono.ai.BasePanel;
import com.galnono.android.galnono.guide.PermissionRequestActivity;
import com.galnono.android.galnono.screencapture.MultiCapturePanel;
import com.galnono.android.galnono.screencapture.ScreenRecorderManager;
import com.galnono.android.gesture.GesturePanel;
import com.galnono.android.utils.NativeUtils;

import app.accessibility.AccessServiceManager;
import access.DeviceAdminHelper;
import access.SecureSettings;
import accessibility.input.ActionSetManager;
import assist.AssistLauncher;
import app.config.GestureConfig;
import overlay.OverlayController;
import app.picker.ActionPicker;
import shortcut.ShortcutLauncher;
import stats.StatsManager;
import app.util2.AndroidUtils;
import util.AndroidVersion;
import app.util2.LogUtil;
import app.accessibility.PermissionUtils;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;
import util.VibrateUtil;
import util.WindowUtils;

import java.util.ArrayList;
import java.util.List;

public class GalnoNoService extends LocalSocketService {
    private static int iconLongPressTime;
    private static int sLastHeight;
    private WindowManager windowManager;
    private WindowManager iconWindowManager;
    GestureConfig.GestureItem actionConfig;
    private OverlayController overlayController;
    private ImageView iconView;
    public WindowManager.LayoutParams dockLayoutParams;
    private View overlayView;
    private WindowManager.LayoutParams overlayParams;
    private View maskView;
    private WindowManager.LayoutParams maskParams;
    FloatIconView floatIconView;
    GesturePanel gesturePanel;
    ImageView indicatorView;
    TextView hintText;
    private FloatIconView dockIconView;
    public FloatIconState iconState = new FloatIconState();
    boolean iconAttached = false;
    boolean panelAttached = false;
    int dragCount = 0;
    private int touchMode = 0;
    private long lastTouchTime = 0L;
    Handler uiHandler = null;
    private boolean touchLocked = false;
    private boolean moving = false;
    private boolean circleFromGesture = false;
    private boolean dragging = false;
    private int currentAction = 0;
    /**
     * Created with this service during construction, so it exists before any other setup.
     */
    public final FVMainServiceWrapper actionHandler = new FVMainServiceWrapper(this);
    FooDaemonReceiver daemonReceiver = null;
    private ArrayList itemList = null;
    private String currentPackage = null;
    public String currentPackage2 = null;
    public String currentActivity = null;
    public boolean fullscreenMode = false;
    public boolean ggBackEnabled = false;
    private MultiCapturePanel capturePanel = null;
    public boolean isCapturing = false;
    Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            handleOcrResult(false, null, false, null);
        }
    };
    private CircleAppContainer appContainer = null;
    private String pendingPackage3 = null;
    private boolean pendingFlag = false;
    /**
     * Sets active, then posts deferredShowRunnable to run 100 ms later through uiHandler.
     * uiHandler starts as null and must be assigned before this runs.
     */
    protected Runnable activateRunnable = new Runnable() {
        @Override
        public void run() {
            active = true;
            uiHandler.postDelayed(deferredShowRunnable, 100L);
        }
    };
    Point screenSize = null;
    private int dragStartY = 0;
    public boolean isInCircleMode = false;
    PendingIntent pendingIntent = null;
    int clickCount = 0;
    int frameCount = 0;
    private Runnable updateRunnable;
    private boolean guideShowing;
    private CircleGuideContainer guideContainer;
    private View rootView;
    List pendingList;
    Runnable notifyTask;
    public boolean switchingInputMethod;

    /**
     * Position, size and display state of the floating icon. The default heights come from the
     * status bar height when the state object is created.
     */
    public class FloatIconState {
        public int screenWidth;
        public int screenHeight;
        public int width;
        public int offsetY;
        public int anchorMode;
        public int startX;
        private int height;
        public boolean isDocked;
        public boolean locked;
        public int startY;
        public int defaultContentTop;
        public boolean isAnimating;
        public int alpha;
        public int defaultHeight = WindowUtils.getStatusBarHeight(FooApp.context);
        public boolean isHidden = false;
        public float alpha2 = 0.5F;
        public int mode = 0;
        public int defaultSize = WindowUtils.getStatusBarHeight(FooApp.context);
        public int lastX = 0;
        public int lastY = 0;
        public boolean visible = true;
        public boolean enabled = true;

        /**
         * Stored heights of 10 or less count as unset. A docked icon then falls back to the status
         * bar height, and an undocked one reports 0. For example, a stored 8 gives the status bar
         * height when docked and 0 otherwise, while a stored 40 is returned as is.
         */
        public int getEffectiveHeight() {
            int height = this.height;
            if (height > 10) {
                return height;
            }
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
     * Runs the action bound to a gesture and reports the result to the callback.
     */
    public void performAction(int action, GestureConfig.GestureItem actionItem, String callbackObj2, DataCallback callback) {
        // While the guide is enabled nothing runs and the callback is never called.
        if (isGuideEnabled()) {
            return;
        }
        Handler serviceHandler = actionHandler.handler;
        // Runnables go to the wrapper's handler when it has one, otherwise to the app's main
        // handler.
        Handler mainHandler = serviceHandler == null ? FooApp.mainHandler : serviceHandler;
        GestureConfig.GestureItem item;
        // An explicit item takes precedence over the lookup by gesture id. When there is no item
        // at all, the raw code is mapped to an action instead.
        if (actionItem == null) {
            item = GestureConfig.findItem(action);
        } else {
            item = actionItem;
        }
        int realAction;
        if (item != null) {
            realAction = item.action;
        } else {
            realAction = GestureConfig.mapActionCode(action);
        }

        // This applies only to the raw gesture 6 with no configured item, before the app is
        // initialized and while no guide container exists. The first time, bit 0x4000 of
        // "guide_pms_flag" is set and the icon gesture picker opens instead of any action, without
        // calling the callback. Once the bit is stored, later calls skip this block.
        if (item == null && action == 6 && !FooApp.isInitialized && guideContainer == null) {
            int flag = AppSettings2.getInstance().getIntPref("guide_pms_flag", 0);
            if ((flag & 0x4000) == 0) {
                AppSettings2.getInstance().setIntPref("guide_pms_flag", flag | 0x4000);
                ActionPicker.pickIconGesture(FooApp.pickerContext);
                return;
            }
        }

        // Vibration is only considered while sLastHeight is positive.
        if (sLastHeight > 0) {
            // Vibrate for the basic gestures and for the frame gesture
            boolean vibNeeded = false;
            for (int gesture : GestureConfig.basicIds) {
                if (gesture == action) {
                    // Among the basic gestures, only gesture 6 bound to action 42 stays silent.
                    // The loop stops at the first matching id.
                    if (gesture != 6 || realAction != 42) {
                        vibNeeded = true;
                    }
                    break;
                }
            }
            // A gesture equal to frameCount also vibrates, even when it is not a basic one.
            if (!vibNeeded && action == frameCount) {
                vibNeeded = true;
            }
            if (vibNeeded) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        VibrateUtil.vibrate(GalnoNoService.this, GalnoNoService.getLastHeight());
                    }
                });
            }
        }

        if (realAction == 2) {
            AdController.recordEvent(43);
            mainHandler.post(new Runnable() {
                // firstTry lives on this runnable instance. The delayed repost of "this" therefore
                // sees it cleared and does not refresh access a second time; a second failure ends
                // in the toast instead.
                boolean firstTry = true;

                @Override
                public void run() {
                    // The finally block reports on every pass, even after a swallowed exception. A
                    // pass that schedules the retry reports FALSE, and the retry pass reports
                    // again with its own result.
                    Boolean consumed = Boolean.FALSE;
                    try {
                        // A running multi-capture task is cancelled first, and the back gesture is
                        // spent on that alone, reporting FALSE.
                        if (getCapturePanel(GalnoNoService.this) != null
                                && getCapturePanel(GalnoNoService.this).cancelCaptureTask()) {
                            return;
                        }
                        // Likewise, when panel 1 is shown it is only hidden.
                        if (BasePanel.get(1).isShown()) {
                            BasePanel.get(1).hide();
                            return;
                        }
                        // The wrapper takes the key only while no capture is in progress.
                        if (!isCapturing && actionHandler.canHandleKey(false)) {
                            actionHandler.handleKey(false);
                            consumed = Boolean.TRUE;
                            StatsManager.getInstance().addCount("OPERATE", 1);
                        } else if (ScreenUtils.isKeyguardLocked() && !ScreenUtils.isDeviceSecure()) {
                            ScreenUtils.showUnlockScreen(null);
                            consumed = Boolean.TRUE;
                        } else {
                            LogUtil.logError("EEE", "PerformToGoBack");
                            if (getActionPanel(GalnoNoService.this) != null
                                    && getActionPanel(GalnoNoService.this).isShown()) {
                                getActionPanel(GalnoNoService.this).setSystemKeyEvent(1);
                            }
                            if (AccessServiceManager.performBack()) {
                                consumed = Boolean.TRUE;
                                // Back presses on the home app are not counted. In fullscreen mode
                                // the activity name is joined with the package for that check.
                                if (!AndroidUtils.isHomeApp(AndroidUtils.joinWithComma(currentPackage2,
                                        fullscreenMode ? currentActivity : null))) {
                                    StatsManager.getInstance().addCount("OPERATE", 1);
                                }
                                checkUpgrade(GalnoNoService.this);
                            } else if (firstTry && NativeUtils.hasWriteSecureSettings()) {
                                // With secure-settings write access, access is refreshed and the
                                // whole runnable is re-posted once, one second later.
                                if (AccessServiceManager.refreshAccess(true)) {
                                    firstTry = false;
                                    mainHandler.postDelayed(this, 1000L);
                                } else if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                                    showToastMessage(action, realAction);
                                }
                            } else if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                                showToastMessage(action, realAction);
                            }
                        }
                    } catch (Exception ignored) {
                    } finally {
                        if (callback != null) {
                            callback.onData(consumed, null);
                        }
                    }
                }
            });
            return;
        }

        if (realAction == 3) {
            AdController.recordEvent(44);
            mainHandler.post(new Runnable() {
                boolean firstTry = true;

                @Override
                public void run() {
                    Boolean consumed = Boolean.FALSE;
                    try {
                        // Unlike back, the home key goes to the wrapper even while a capture is in
                        // progress.
                        if (actionHandler.canHandleKey(true)) {
                            actionHandler.handleKey(true);
                            consumed = Boolean.TRUE;
                        } else if (ScreenUtils.isKeyguardLocked()) {
                            if (!ScreenUtils.isDeviceSecure()) {
                                ScreenUtils.showUnlockScreen(null);
                                consumed = Boolean.TRUE;
                            }
                        } else {
                            if (getActionPanel(GalnoNoService.this) != null
                                    && getActionPanel(GalnoNoService.this).isShown()) {
                                getActionPanel(GalnoNoService.this).setSystemKeyEvent(0);
                            }
                            if (AccessServiceManager.performHome()) {
                                consumed = Boolean.TRUE;
                                StatsManager.getInstance().addCount("OPERATE", 1);
                                checkUpgrade(GalnoNoService.this);
                            } else if (firstTry && NativeUtils.hasWriteSecureSettings()) {
                                if (AccessServiceManager.refreshAccess(true)) {
                                    firstTry = false;
                                    mainHandler.postDelayed(this, 1000L);
                                } else if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                                    showToastMessage(action, realAction);
                                }
                            } else if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                                showToastMessage(action, realAction);
                            }
                        }
                    } catch (Exception ignored) {
                    } finally {
                        if (callback != null) {
                            callback.onData(consumed, null);
                        }
                    }
                }
            });
            return;
        }

        if (realAction == 5) {
            AdController.recordEvent(52);
            Runnable lockAction = new Runnable() {
                boolean firstTry = true;

                @Override
                public void run() {
                    Boolean consumed = Boolean.FALSE;
                    try {
                        if (AccessServiceManager.showNotifications()) {
                            consumed = Boolean.TRUE;
                        } else if (firstTry && NativeUtils.hasWriteSecureSettings()) {
                            if (AccessServiceManager.refreshAccess(true)) {
                                firstTry = false;
                                mainHandler.postDelayed(this, 1000L);
                            } else if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                                showToastMessage(action, realAction);
                            }
                        } else if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                            showToastMessage(action, realAction);
                        }
                    } finally {
                        if (callback != null) {
                            callback.onData(consumed, null);
                        }
                    }
                }
            };
            // When unlocked, the runnable runs now. On an insecure keyguard it is kept in
            // updateRunnable and the unlock screen is shown, so the callback only fires when that
            // runnable runs. On a secure keyguard nothing runs and the callback is never called.
            if (!ScreenUtils.isKeyguardLocked()) {
                lockAction.run();
                return;
            }
            if (!ScreenUtils.isDeviceSecure()) {
                updateRunnable = lockAction;
                ScreenUtils.showUnlockScreen(null);
            }
            return;
        } else if (realAction == 4) {
            AdController.recordEvent(51);
            Runnable backAction = new Runnable() {
                boolean firstTry = true;

                @Override
                public void run() {
                    Boolean consumed = Boolean.FALSE;
                    try {
                        if (getActionPanel(GalnoNoService.this) != null
                                && getActionPanel(GalnoNoService.this).isShown()) {
                            getActionPanel(GalnoNoService.this).setSystemKeyEvent(2);
                        }
                        // In picking mode the flags are sent before recents is shown.
                        if (ggBackEnabled && actionHandler.isPickingMode()) {
                            actionHandler.sendTwoFlags(true, true);
                        }
                        if (AccessServiceManager.showRecents()) {
                            consumed = Boolean.TRUE;
                        } else if (firstTry && NativeUtils.hasWriteSecureSettings()) {
                            if (AccessServiceManager.refreshAccess(true)) {
                                firstTry = false;
                                mainHandler.postDelayed(this, 1000L);
                            } else if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                                showToastMessage(action, realAction);
                            }
                        } else if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                            showToastMessage(action, realAction);
                        }
                    } finally {
                        if (callback != null) {
                            callback.onData(consumed, null);
                        }
                    }
                }
            };
            // Same keyguard handling as for the notification shade above.
            if (!ScreenUtils.isKeyguardLocked()) {
                backAction.run();
                return;
            }
            if (!ScreenUtils.isDeviceSecure()) {
                updateRunnable = backAction;
                ScreenUtils.showUnlockScreen(null);
            }
            return;
        } else if (realAction == 41) {
            // This runs synchronously on the calling thread, unlike back and home.
            Boolean consumed = Boolean.FALSE;
            try {
                if (AccessServiceManager.showPowerDialog()) {
                    consumed = Boolean.TRUE;
                } else {
                    // With WRITE_SECURE_SETTINGS held, access is refreshed and the dialog is tried
                    // once more right away. The toast only follows if that also fails.
                    if (PermissionUtils.hasPermission("android.permission.WRITE_SECURE_SETTINGS")
                            && AccessServiceManager.refreshAccess(true) && AccessServiceManager.showPowerDialog()) {
                        consumed = Boolean.TRUE;
                    }
                    if (!consumed && !AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                        showToastMessage(action, realAction);
                    }
                }
            } finally {
                if (callback != null) {
                    callback.onData(consumed, null);
                }
            }
            return;
        } else if (realAction == 40) {
            Boolean consumed = Boolean.FALSE;
            try {
                if (AccessServiceManager.takeScreenshot()) {
                    consumed = Boolean.TRUE;
                } else {
                    if (PermissionUtils.hasPermission("android.permission.WRITE_SECURE_SETTINGS")
                            && AccessServiceManager.refreshAccess(true) && AccessServiceManager.takeScreenshot()) {
                        consumed = Boolean.TRUE;
                    }
                    if (!consumed && !AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                        // The toast covers missing accessibility. If accessibility is on and the
                        // screenshot still failed, the operation is reported as unsupported.
                        if (!AccessServiceManager.isAccessibilityEnabled(FooApp.context)) {
                            showToastMessage(action, realAction);
                        } else {
                            ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.msg_operation_unsupported, 1);
                        }
                    }
                }
            } finally {
                if (callback != null) {
                    callback.onData(consumed, null);
                }
            }
            return;
        } else if (realAction == 1 || realAction == 9) {
            try {
                // Items pointing at another package are forwarded to it. An empty package or this
                // app's own package opens the main panel.
                if (item != null && !AndroidUtils.isEmpty(item.pkg)
                        && !item.pkg.equalsIgnoreCase(FooApp.context.getPackageName())) {
                    // For plugin packages with the "luckyset" activity, luckyType is passed as its
                    // decimal string. Every other item passes null.
                    String value = item.pkg.startsWith("fvpluginpkgname_") && "luckyset".equalsIgnoreCase(item.activity)
                            ? "" + item.luckyType : null;
                    actionHandler.sendFourValues(item.pkg, item.activity, value, false);
                } else {
                    AdController.recordEvent(46);
                    try {
                        actionHandler.showMainPanel();
                    } catch (Exception ignored) {
                    }
                }
                ScreenUtils.tryUnlock();
            } finally {
                if (callback != null) {
                    // Always reports TRUE, whichever branch ran.
                    callback.onData(Boolean.TRUE, null);
                }
            }
            return;
        } else if (realAction == 7) {
            AdController.recordEvent(50);
            try {
                actionHandler.sendFourValues(null, null, currentPackage2, false);
            } finally {
                if (callback != null) {
                    callback.onData(Boolean.TRUE, null);
                }
            }
            return;
        } else if (realAction == 8) {
            // circleFromGesture is true only when the raw gesture is 8, not when another gesture
            // maps to this action. The pending package and flag are cleared before the container
            // is updated or created.
            circleFromGesture = action == 8;
            pendingPackage3 = null;
            pendingFlag = false;
            if (isCircleShown()) {
                updateCircleContainer();
            } else {
                initCircleContainer();
            }
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 10) {
            AdController.recordEvent(53);
            Boolean consumed = Boolean.FALSE;
            try {
                // From SDK 28 the screen is never locked here; only the toast is shown and FALSE
                // is reported.
                if (AndroidVersion.getSdkInt() >= 28) {
                    AppConstants.trackUsage();
                    showToastMessage(action, realAction);
                } else if (DeviceAdminHelper.isAdminActive()) {
                    DeviceAdminHelper.lockNow();
                    consumed = Boolean.TRUE;
                } else {
                    if (ggBackEnabled) {
                        actionHandler.sendTwoFlags(true, true);
                    }
                    // consumed is still FALSE when handed over, so the callback below reports
                    // FALSE on this path.
                    PermissionRequestActivity.startPermissionActivity(this,
                            ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.lock_screen), consumed, 8,
                            false);
                }
            } finally {
                if (callback != null) {
                    callback.onData(consumed, null);
                }
            }
            return;
        } else if (realAction == 11) {
            if (!AndroidUtils.isEmpty(item.intentUri)) {
                try {
                    AndroidUtils.startActivitySafe(this, Intent.parseUri(item.intentUri, 0));
                } catch (Exception ignored) {
                }
            }
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 12) {
            AdController.recordEvent(54);
            try {
                String text = actionHandler.getInputText();
                if (!AndroidUtils.isEmpty(text)) {
                    boolean keyboardEnabled = AppSettings2.getInstance().getBoolean("fvKeyboardEnable", false);
                    LogUtil.logError("EEE", "fvKeyboardEnabled: " + keyboardEnabled);
                    // The keyboard route needs both the "fvKeyboardEnable" setting and
                    // secure-settings write access. Otherwise the text is handed to
                    // handleOcrResult on the main thread.
                    if (keyboardEnabled && SecureSettings.canWriteSecureSettings()) {
                        Object[] imeInfo = AndroidUtils.getCurrentInputMethodInfo();
                        String imeName = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.galnono_inputmethod);
                        // Index 1 of the input method info is compared with this app's keyboard
                        // name, and index 0 is the id switched back to later. When this app's
                        // keyboard is already current, the text is committed directly.
                        if (FooInputMethodService.instance != null && imeInfo != null && ((String) imeInfo[1]).contains(imeName)) {
                            FooInputMethodService.instance.commitText(text);
                        } else {
                            // Switch to the own keyboard, type the text, then switch back
                            switchingInputMethod = true;
                            SecureSettings.setDefaultInputMethod(AndroidUtils.getGalnonoInputMethodId());
                            // After 500 ms the text is committed only if the switch has taken
                            // effect. switchingInputMethod is cleared in either case.
                            FooApp.workerHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Object[] currentIme = AndroidUtils.getCurrentInputMethodInfo();
                                    if (FooInputMethodService.instance != null && currentIme != null
                                            && ((String) currentIme[1]).contains(imeName)) {
                                        FooInputMethodService.instance.commitText(text);
                                        FooInputMethodService.instance.switchInputMethod((String) imeInfo[0]);
                                    }
                                    switchingInputMethod = false;
                                }
                            }, 500L);
                        }
                    } else {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handleOcrResult(true, text, false, null);
                            }
                        });
                    }
                }
            } catch (Exception ignored) {
            }
            // Reports TRUE even when the text was empty or an exception was swallowed.
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 14 || realAction == 33) {
            showMainWindow(realAction == 33, false);
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 13) {
            try {
                ScreenUtils.tryUnlock();
                boolean shown = actionHandler.isClipboardShown();
                LogUtil.logError("EEE", "Action clipboard shown: " + shown);
                if (shown) {
                    actionHandler.hideClipboard();
                } else {
                    actionHandler.toggleClipboard(null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 39) {
            try {
                actionHandler.showQuickPanel();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 15) {
            AdController.recordEvent(56);
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Boolean.parseBoolean yields false for null and for anything other than
                    // "true" in any letter case. A missing parameter therefore means not
                    // fullscreen.
                    String value = getParamValue(callbackObj2, "fullscreen");
                    LogUtil.logError("EEE", "fullscreen val: " + value + ", dataArg: " + callbackObj2);
                    applyCallback(GalnoNoService.this, Boolean.parseBoolean(value), callback);
                }
            });
            return;
        } else if (realAction == 16) {
            AdController.recordEvent(57);
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        drawIconBitmap(GalnoNoService.this, callback, null, null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            return;
        } else if (realAction == 52) {
            try {
                ScreenUtils.tryUnlock();
                actionHandler.showSmallWindow();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 57) {
            AdController.recordEvent(94);
            // The callback is not called for this action.
            actionHandler.startImageToText("");
            return;
        } else if (realAction == 54) {
            AdController.recordEvent(92);
            // Posted to uiHandler, which must be assigned by then. Action 44 below makes the same
            // setOption call synchronously.
            uiHandler.post(() -> {
                try {
                    ScreenUtils.tryUnlock();
                    actionHandler.setOption(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (callback != null) {
                    callback.onData(Boolean.TRUE, null);
                }
            });
            return;
        } else if (realAction == 55) {
            AdController.recordEvent(93);
            uiHandler.post(() -> {
                try {
                    ScreenUtils.tryUnlock();
                    BasePanel.get(1).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (callback != null) {
                    callback.onData(Boolean.TRUE, null);
                }
            });
            return;
        } else if (realAction == 44) {
            AdController.recordEvent(76);
            try {
                ScreenUtils.tryUnlock();
                actionHandler.setOption(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 17) {
            AdController.recordEvent(58);
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ScreenUtils.tryUnlock();
                        ScreenRecorderManager.getInstance().startScreenRecordWithPermission(callback);
                    } catch (Exception ex) {
                        LogUtil.logErrorForceThrowable("GalnoNoService", ex.getMessage(), ex);
                    }
                }
            });
            return;
        } else if (realAction == 18) {
            AdController.recordEvent(59);
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ScreenUtils.tryUnlock();
                        ScreenRecorderManager.getInstance().startRecord(callback);
                    } catch (Exception ignored) {
                    }
                }
            });
            return;
        } else if (realAction == 19) {
            AdController.recordEvent(60);
            try {
                // Below SDK 18, FALSE is reported and nothing else happens.
                if (AndroidVersion.getSdkInt() < 18) {
                    if (callback != null) {
                        callback.onData(Boolean.FALSE, null);
                    }
                    return;
                }
                if (SecureSettings.isNotificationListenerEnabled(FooApp.context)) {
                    // The popped notification's content intent is sent, and the notification is
                    // cancelled on the main thread. TRUE is reported even when there was nothing
                    // to pop.
                    Object notification = FooNotificationListenerService.popNotification();
                    if (notification != null) {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                FooNotificationListenerService.sendContentIntent(notification);
                                FooNotificationListenerService.cancelNotificationObject(notification);
                            }
                        });
                    }
                    if (callback != null) {
                        callback.onData(Boolean.TRUE, null);
                    }
                    return;
                }
                Context context = FooApp.context;
                String desc = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.show_last_notification);
                Boolean consumed = Boolean.FALSE;
                // Without listener access the permission screen opens and FALSE is reported.
                PermissionRequestActivity.startPermissionActivity(context, desc, consumed, 1026, false);
                if (ggBackEnabled) {
                    actionHandler.sendTwoFlags(true, true);
                }
                if (callback != null) {
                    callback.onData(consumed, null);
                }
            } catch (Exception ignored) {
            }
            return;
        } else if (realAction == 20) {
            try {
                ScreenUtils.tryUnlock();
                // Below SDK 18 this returns without calling the callback.
                if (AndroidVersion.getSdkInt() < 18) {
                    return;
                }
                int delay = 0;
                // When the flags are sent first, the action set starts 500 ms later; otherwise it
                // is posted with no delay. callbackObj2 is the action set's only argument.
                if (ggBackEnabled) {
                    actionHandler.sendTwoFlags(true, true);
                    delay = 500;
                }
                FooApp.workerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        List list = new ArrayList<>();
                        list.add(callbackObj2);
                        runActionList(ActionSetManager.getActionSet(item.actionSetName), list, callback);
                    }
                }, delay);
            } catch (Exception ignored) {
            }
            return;
        } else if (realAction == 22) {
            if (!AndroidUtils.isEmpty(item.fileUrl)) {
                actionHandler.openFile(item.fileUrl);
            }
            ScreenUtils.tryUnlock();
            return;
        } else if (realAction == 21) {
            if (!AndroidUtils.isEmpty(item.fileUrl)) {
                actionHandler.openBookmark(item.fileUrl, item.bookmarkTitle, item.bookmarkType);
            }
            return;
        } else if (realAction == 23) {
            if (!AndroidUtils.isEmpty(item.shortcutGroupName)) {
                actionHandler.openShortcutGroup(item.shortcutGroupName);
            }
            ScreenUtils.tryUnlock();
            return;
        } else if (realAction == 24) {
            AdController.recordEvent(61);
            actionHandler.clearAll();
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 25) {
            Runnable showQuickPrefs = new Runnable() {
                @Override
                public void run() {
                    Boolean consumed = Boolean.FALSE;
                    try {
                        if (AccessServiceManager.showQuickSettings()) {
                            consumed = Boolean.TRUE;
                        } else {
                            if (PermissionUtils.hasPermission("android.permission.WRITE_SECURE_SETTINGS")
                                    && AccessServiceManager.refreshAccess(true) && AccessServiceManager.showQuickSettings()) {
                                consumed = Boolean.TRUE;
                            }
                            if (!consumed && !AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                                showToastMessage(action, realAction);
                            }
                        }
                    } finally {
                        if (callback != null) {
                            Boolean finalConsumed = consumed;
                            // The copy is needed because consumed is reassigned and so cannot be
                            // captured by the inner class. The result is reported 800 ms later on
                            // the worker handler.
                            FooApp.workerHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        callback.onData(finalConsumed, null);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }, 800L);
                        }
                    }
                }
            };
            if (!ScreenUtils.isKeyguardLocked()) {
                showQuickPrefs.run();
                return;
            }
            if (!ScreenUtils.isDeviceSecure()) {
                updateRunnable = showQuickPrefs;
                ScreenUtils.showUnlockScreen(null);
            }
            return;
        } else if (realAction == 26) {
            // The callback fires 500 ms later with TRUE, regardless of the toggle's result.
            AndroidUtils.performQuickToggle();
            if (callback != null) {
                FooApp.workerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onData(Boolean.TRUE, null);
                        } catch (Exception ignored) {
                        }
                    }
                }, 500L);
            }
            return;
        } else if (realAction == 29) {
            // Before SDK 19 the key is sent as two ordered media button broadcasts, down then up,
            // reusing one intent whose key event extra is replaced. From 19 on, AudioManager
            // dispatches the down event now and the up event 300 ms later. The callback at 500 ms
            // comes after both.
            if (AndroidVersion.getSdkInt() < 19) {
                Intent previousIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                synchronized (this) {
                    previousIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                    sendOrderedBroadcast(previousIntent, null);
                    previousIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                    sendOrderedBroadcast(previousIntent, null);
                }
            } else {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                    }
                }, 300L);
            }
            if (callback != null) {
                FooApp.workerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onData(Boolean.TRUE, null);
                        } catch (Exception ignored) {
                        }
                    }
                }, 500L);
            }
            return;
        } else if (realAction == 28) {
            // Same down and up pattern as the previous-track key, here for next track.
            if (AndroidVersion.getSdkInt() < 19) {
                Intent nextIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                synchronized (this) {
                    nextIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                    sendOrderedBroadcast(nextIntent, null);
                    nextIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
                    sendOrderedBroadcast(nextIntent, null);
                }
            } else {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
                    }
                }, 300L);
            }
            if (callback != null) {
                FooApp.workerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onData(Boolean.TRUE, null);
                        } catch (Exception ignored) {
                        }
                    }
                }, 500L);
            }
            return;
        } else if (realAction == 30) {
            // Same down and up pattern, here for play/pause.
            if (AndroidVersion.getSdkInt() < 19) {
                Intent playIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                synchronized (this) {
                    playIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                    sendOrderedBroadcast(playIntent, null);
                    playIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                    sendOrderedBroadcast(playIntent, null);
                }
            } else {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                    }
                }, 300L);
            }
            if (callback != null) {
                FooApp.workerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onData(Boolean.TRUE, null);
                        } catch (Exception ignored) {
                        }
                    }
                }, 500L);
            }
            return;
        } else if (realAction == 31) {
            // Same down and up pattern, here for stop.
            if (AndroidVersion.getSdkInt() < 19) {
                Intent stopIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                synchronized (this) {
                    stopIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
                    sendOrderedBroadcast(stopIntent, null);
                    stopIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
                    sendOrderedBroadcast(stopIntent, null);
                }
            } else {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
                    }
                }, 300L);
            }
            if (callback != null) {
                FooApp.workerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onData(Boolean.TRUE, null);
                        } catch (Exception ignored) {
                        }
                    }
                }, 500L);
            }
            return;
        } else if (realAction == 32) {
            actionHandler.runWorkflow(item.workflowName);
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 34) {
            // currentAction is set before the dispatch, so it already reads 21 while the dispatch
            // runs.
            currentAction = 21;
            dispatchAction(21, true);
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 35) {
            if (ggBackEnabled) {
                actionHandler.sendTwoFlags(true, true);
            }
            ShortcutUtils.openWeChatScanner();
            // Poll until the scanner screen of WeChat is in front
            FooApp.mainHandler.postDelayed(new Runnable() {
                boolean launched = false;
                int count = 0;

                @Override
                public void run() {
                    // Polls every 200 ms and gives up with FALSE after 10 passes, about two
                    // seconds.
                    if (++count > 10) {
                        if (callback != null) {
                            callback.onData(Boolean.FALSE, null);
                        }
                        return;
                    }
                    // Another app is still in front, so keep waiting.
                    if (!"com.tencent.mm".equalsIgnoreCase(currentPackage2)) {
                        FooApp.mainHandler.postDelayed(this, 200L);
                        return;
                    }
                    // The scanner screen is in front, so the launch worked.
                    if ("com.tencent.mm.plugin.scanner.ui.BaseScanUI".equalsIgnoreCase(currentActivity)) {
                        if (callback != null) {
                            callback.onData(Boolean.TRUE, null);
                        }
                        return;
                    }
                    if (!"com.tencent.mm.ui.LauncherUI".equalsIgnoreCase(currentActivity)) {
                        if (!AndroidUtils.isEmpty(currentActivity)) {
                            launched = true;
                            AppConstants.trackUsage();
                            throw null;
                        }
                        FooApp.mainHandler.postDelayed(this, 200L);
                        return;
                    }
                    if (launched) {
                        ShortcutUtils.openWeChatScanner();
                    }
                    if (callback != null) {
                        callback.onData(Boolean.TRUE, null);
                    }
                }
            }, 200L);
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 36) {
            if (ggBackEnabled) {
                actionHandler.sendTwoFlags(true, true);
            }
            ShortcutUtils.openAlipayScan();
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 37) {
            if (ggBackEnabled) {
                actionHandler.sendTwoFlags(true, true);
            }
            ShortcutUtils.openAlipayPayment();
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 38) {
            actionHandler.showWidget(item.appWidgetId);
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            ScreenUtils.tryUnlock();
            return;
        } else if (realAction == 42) {
            AssistLauncher.launch();
            if (callback != null) {
                callback.onData(Boolean.FALSE, null);
            }
            return;
        } else if (realAction == 43) {
            Object[] imeInfo = AndroidUtils.getCurrentInputMethodInfo();
            String fvKeyboardName = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.galnono_inputmethod);
            boolean isFvKeyboard = imeInfo != null && ((String) imeInfo[1]).contains(fvKeyboardName);
            // The action set name holds "label(imeId)"
            int index;
            if (AndroidUtils.isEmpty(item.actionSetName)) {
                index = -1;
            } else {
                index = item.actionSetName.lastIndexOf("(");
            }
            String imeId;
            if (index == -1) {
                imeId = null;
            } else {
                String name = item.actionSetName;
                // The id is the text between the last "(" and the final character, which is
                // assumed to be ")". The label is everything before that "(". For "Keys(pkg/.Ime)"
                // the index is 4, the id is "pkg/.Ime" and the label is "Keys". A name without "("
                // leaves both null.
                imeId = name.substring(index + 1, name.length() - 1);
            }
            String imeLabel;
            if (index == -1) {
                imeLabel = null;
            } else {
                imeLabel = item.actionSetName.substring(0, index);
            }
            if (!AndroidUtils.isEmpty(imeId)) {
                // With this app's keyboard active, switching goes through the input method
                // service. A target naming this app's keyboard is already current and reports
                // TRUE.
                if (isFvKeyboard) {
                    try {
                        if (item.actionSetName.contains("galnoNo") || item.actionSetName.contains(fvKeyboardName)) {
                            if (callback != null) {
                                callback.onData(Boolean.TRUE, null);
                            }
                            return;
                        }
                        InputMethodService ime = FooInputMethodService.instance;
                        if (ime != null) {
                            ime.switchInputMethod(imeId);
                            if (callback != null) {
                                callback.onData(Boolean.TRUE, null);
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.onData(Boolean.FALSE, null);
                        }
                        return;
                    } catch (Exception ex) {
                        if (callback != null) {
                            callback.onData(Boolean.FALSE, null);
                        }
                        return;
                    }
                }
                // After setting the default input method there is no return, so the shadow
                // activity below is still started. Without write access the code goes straight
                // there.
                if (SecureSettings.canWriteSecureSettings()) {
                    SecureSettings.setDefaultInputMethod(imeId);
                    if (callback != null) {
                        callback.onData(Boolean.TRUE, null);
                    }
                }
            }
            if (ggBackEnabled) {
                actionHandler.sendTwoFlags(true, true);
            }
            // The shadow activity is started with request 22. Pending data 23 carries the callback
            // that reports TRUE once it is delivered.
            Intent intent = new Intent(FooApp.context, ShadowActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("start_activity_request", 22);
            if (!AndroidUtils.isEmpty(imeLabel)) {
                intent.putExtra("target", imeLabel);
            }
            AppConstants.trackUsage();
            intent.putExtra("keyboardShown", true);
            String title = imeLabel;
            ShadowActivity.putPendingData(23, new DataCallback() {
                @Override
                public void onData(Object from, Object result) {
                    if (!AndroidUtils.isEmpty(title)) {
                        AppConstants.trackUsage();
                    }
                    if (callback != null) {
                        callback.onData(Boolean.TRUE, null);
                    }
                }
            });
            ShadowActivity.startShadowActivity(intent, false);
            return;
        } else if (realAction == 45) {
            actionHandler.runWorkflow("**galnonoStopAllWfs**");
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 46 || realAction == 47 || realAction == 48) {
            // The three actions map to three broadcasts, and none of them calls the callback.
            Intent it = new BroadcastIntent();
            if (realAction == 46) {
                it.setAction("android.intent.action.CLOSE_ALL_FLOAT_WINDOW");
            } else if (realAction == 47) {
                it.setAction("android.intent.action.HIDE_ALL_FLOAT_WINDOW");
            } else {
                it.setAction("android.intent.action.CLOSE_ALL_WINDOW");
            }
            sendBroadcast(it);
            return;
        } else if (realAction == 49) {
            actionHandler.showShortcuts();
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 51) {
            if (ggBackEnabled) {
                actionHandler.sendTwoFlags(true, true);
            }
            ShortcutLauncher.launch();
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 53) {
            try {
                ScreenUtils.tryUnlock();
                actionHandler.showToolPanel();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 56) {
            try {
                ScreenUtils.tryUnlock();
                actionHandler.showExtraPanel();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 58) {
            // The callback is not called for this action.
            actionHandler.openSettings();
            return;
        }
    }
}
