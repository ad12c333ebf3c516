package com.galnono.android.galnono.fvprocess;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import callback.DataCallback;
import callback.ReceiverCallback;
import com.galnono.android.galnono.IconPositionDialog;
import com.galnono.android.galnono.screencapture.ScreenRecorderManager;
import com.galnono.android.galnono.settings.FloatIconSettings;
import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.LocalSocketService;

import app.config.AppHideConfig;
import app.config.GestureConfig;
import app.config.NotifyConfig;
import java.util.ArrayList;
import app.items.Shortcut;
import app.util2.AndroidUtils;
import util.AndroidVersion;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;

import accessibility.input.ActionList;
import accessibility.input.ActionSetManager;
import accessibility.input.BaseAction;
import accessibility.input.StartAppAction;
import app.overlay.AccessibilityWindowHelper;
import app.overlay.DoodleManager;
import app.accessibility.AccessServiceManager;
import app.accessibility.ScreenLocker;
import helper.AccessibilityUtils;

public class GalnoNoService extends LocalSocketService {
    GestureConfig.GestureItem actionConfig;
    private ImageView iconImage;
    public WindowManager.LayoutParams dockLayoutParams;
    private IconPositionDialog mainUi;
    private View panelView;
    private View floatView;
    private WindowManager.LayoutParams panelLayoutParams;
    FloatIconView floatIcon;
    private ContentObserver settingsObserver;
    TextView gestureLabelText;
    WindowManager.LayoutParams containerLayoutParams;
    private FloatIconView leftIcon;
    private FloatIconView rightIcon;

    public FloatIconState layoutState = new FloatIconState();
    boolean gestureEnabled = false;
    boolean draggingIcon = false;
    int dragCount = 0;

    private long downTime = 0L;
    private long lastEventTime = 0L;

    Handler handler = null;

    private boolean dockVisible = false;
    private boolean dockEnabled = false;
    private boolean appContainerActive = false;
    private int bitmapCount = 0;

    public final FVMainServiceWrapper actionHandler = new FVMainServiceWrapper(this);
    FooDaemonReceiver daemonReceiver = null;

    private ArrayList itemList = null;

    private String currentPackage = null;
    public String currentPackage2 = null;
    public boolean fullscreenMode = false;
    public boolean isCapturing = false;

    protected ActionCallback eventListener = new ActionCallback();

    Runnable updateIconRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                GalnoNoService service = GalnoNoService.this;
                GalnoNoService.setIconEnabled2(service, service.floatIcon.isLeftSide());
            } catch (Throwable th) {
            }
        }
    };

    Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService.this.handleOcrResult(false, null, false, null);
        }
    };

    private String pendingPackage2 = null;

    String lastPackage = null;

    protected Runnable mShowRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService service = GalnoNoService.this;
            service.mActive = true;
            service.handler.postDelayed(service.mDelayShowRunnable, 100L);
        }
    };

    private boolean inputFocused = false;

    private int dragStartY = 0;

    private ActionPanel actionPanel = null;
    private int lastEventIndex = 0;

    int keyboardFlags = 0;

    Runnable heightAdjuster = new Runnable() {
        @Override
        public void run() {
            if (GalnoNoService.getOverlayView(GalnoNoService.this) != null) {
                GalnoNoService service = GalnoNoService.this;
                GalnoNoService.onTopDetectHeightChanged(service, GalnoNoService.getOverlayView(service).getHeight());
            }
        }
    };
    long delayStartTime = 0L;
    public boolean forceHidden = false;
    private int lastAction = -1;

    Runnable guideRunnable;
    Runnable checkAdbRunnable;
    private boolean checkingPermission;
    Runnable hideCheckRunnable;
    private CircleGuideContainer guideContainer;
    private Runnable dismissRunnable2;
    boolean panelVisible;
    private Runnable hideRunnable;
    // index of the current action in scriptTask
    int appState;
    ActionList scriptTask;
    DataCallback actionCallback;
    SparseArray adbCallbacks;

    private void initContainers() {
        daemonReceiver = new FooDaemonReceiver();
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.SCREEN_OFF");
            intentFilter.addAction("android.intent.action.SCREEN_ON");
            intentFilter.addAction("android.intent.action.PHONE_STATE");
            intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
            intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            intentFilter.addAction("android.net.wifi.NETWORK_IDS_CHANGED");
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction("FLOAT_WINDOW_CHANGE_TO_HIDE");
            intentFilter.setPriority(999);
            if (AndroidVersion.getSdkInt() >= 34) {
                // 2 = Context.RECEIVER_EXPORTED
                registerReceiver(daemonReceiver, intentFilter, 2);
            } else {
                registerReceiver(daemonReceiver, intentFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ReceiverCallback receiverCallback = new ReceiverCallback() {

            private void refreshIcon() {
                if (FloatIconSettings.getInstance().isSlideIcon()) {
                    FloatIconSettings.getInstance().refreshSlide();
                    GalnoNoService service = GalnoNoService.this;
                    service.handler.post(GalnoNoService.getIconResetRunnable(service));
                    GalnoNoService.triggerIconRefresh(GalnoNoService.this);
                    return;
                }
                if (FloatIconSettings.getInstance().isGifIcon()) {
                    boolean ret = FloatIconSettings.getInstance().tryGifUpdate();
                    LogUtil.logError("EEE", "updateGifLastPlayTime ret : " + ret);
                    if (ret) {
                        if (GalnoNoService.getBackupFloatIcon(GalnoNoService.this) != null) {
                            GalnoNoService.getBackupFloatIcon(GalnoNoService.this).stopIconLoader();
                        }
                        if (GalnoNoService.getRightIcon(GalnoNoService.this) != null) {
                            GalnoNoService.getRightIcon(GalnoNoService.this).stopIconLoader();
                        }
                        GalnoNoService service = GalnoNoService.this;
                        service.handler.post(GalnoNoService.getIconResetRunnable(service));
                    } else if (!FloatIconSettings.getInstance().isGifDue()) {
                        if (GalnoNoService.getBackupFloatIcon(GalnoNoService.this) != null) {
                            GalnoNoService.getBackupFloatIcon(GalnoNoService.this).pauseIconLoader();
                        }
                        if (GalnoNoService.getRightIcon(GalnoNoService.this) != null) {
                            GalnoNoService.getRightIcon(GalnoNoService.this).pauseIconLoader();
                        }
                    }
                    GalnoNoService.triggerIconRefresh(GalnoNoService.this);
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                if (GalnoNoService.this.handler == null) {
                    return;
                }
                if (AccessibilityUtils.isActive() && AccessibilityUtils.matches(context, intent)) {
                    AccessibilityUtils.consume();
                    return;
                }
                String action = intent.getAction();
                if (action.equals("android.intent.action.USER_PRESENT")) {
                    GalnoNoService.updateCircleState(GalnoNoService.this);
                    if (!GalnoNoService.isGestureActive(GalnoNoService.this)) {
                        GalnoNoService.setGuideShown(GalnoNoService.this, true);
                        GalnoNoService.notifyStateChange(GalnoNoService.this);
                    }
                } else if (action.equals("android.intent.action.SCREEN_OFF")) {
                    LogUtil.logError("GalnoNoService", "###screen off");
                    GalnoNoService.setGuideShown(GalnoNoService.this, false);
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AccessibilityWindowHelper.getInstance().setAccessibilityEnabled(AppSettings2.getInstance().isLockScreenIconShown());
                            GalnoNoService.callRemoveGuideContainer(GalnoNoService.this);
                        }
                    });
                    GalnoNoService.finishDrag(GalnoNoService.this);
                    GalnoNoService.this.layoutState.anchorMode = AppSettings2.getInstance().getFloatIconShowPercentage();
                    GalnoNoService.getBackupFloatIcon(GalnoNoService.this).refreshPosition();
                    GalnoNoService.getRightIcon(GalnoNoService.this).refreshPosition();
                    ScreenRecorderManager.getInstance().onPowerChanged();
                    ScreenLocker.restoreScreenSettings();
                    GalnoNoService.clearPendingTask(GalnoNoService.this);
                    FooApp.mainHandler.removeCallbacks(GalnoNoService.this.hideCheckRunnable);
                    GalnoNoService.setAfterLayoutTask(GalnoNoService.this, null);
                    GalnoNoService.setMoveToTop(GalnoNoService.this, false);
                    ScreenStateHelper.onScreenOff();
                    if (GalnoNoService.getBackupFloatIcon(GalnoNoService.this) != null) {
                        GalnoNoService.getBackupFloatIcon(GalnoNoService.this).resumeIconLoader();
                    }
                    if (GalnoNoService.getRightIcon(GalnoNoService.this) != null) {
                        GalnoNoService.getRightIcon(GalnoNoService.this).resumeIconLoader();
                    }
                } else if (action.equals("android.intent.action.SCREEN_ON")) {
                    LogUtil.logError("GalnoNoService", "###screen on");
                    FooApp.mainHandler.post(GalnoNoService.this.checkAdbRunnable);
                    GalnoNoService.updateCircleState(GalnoNoService.this);
                    ScreenLocker.restoreScreenSettings();
                    refreshIcon();
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!ScreenUtils.isKeyguardLocked()) {
                                AccessibilityWindowHelper.getInstance().setAccessibilityEnabled(AppSettings2.getInstance().isAccEnabled());
                            }
                        }
                    });
                } else if (action.equals("com.galnono.android.intent.ICON_SETTING")) {
                    AndroidUtils.closeSystemDialogs();
                    if (GalnoNoService.isIconHidden(GalnoNoService.this)) {
                        AppSettings2.getInstance().setBooleanPref("global_icon_disabled", false);
                        GalnoNoService.this.eventListener.setAttribute("global_icon_disabled", null);
                    }
                    GalnoNoService.this.actionHandler.sendFlagV2(false);
                } else if (action.equals("com.galnono.android.intent.ICON_CUSTOM_ACTION")) {
                    AndroidUtils.closeSystemDialogs();
                    int index = intent.getIntExtra("index", 0);
                    FooApp.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GestureConfig.GestureItem gestureItem = GestureConfig.fromEntry((Shortcut) NotifyConfig.items.get(index));
                            GalnoNoService.this.performAction(gestureItem.id, gestureItem, null, null);
                        }
                    }, 400L);
                } else if (action.equals("com.galnono.android.intent.CUSTOM_NOTIFICATION")) {
                    AndroidUtils.closeSystemDialogs();
                    GalnoNoService.this.actionHandler.performM0();
                } else if (action.equals("com.galnono.android.intent.ICON_NOTIFY_CLOSE")) {
                    int notifyID = intent.getIntExtra("notifyId", 0);
                    LogUtil.logError("EEE", "close notify id:" + notifyID);
                    if (notifyID == 0) {
                        GalnoNoService.this.actionHandler.sendFlagV2(true);
                    } else {
                        try {
                            GalnoNoService.this.eventListener.setStyle(notifyID);
                        } catch (Exception e) {
                        }
                    }
                } else if (action.equalsIgnoreCase("com.galnono.android.intent.REFRESH_ICON_TYPE")) {
                    boolean curr_global_mode_hide_option = intent.getBooleanExtra("curr_global_mode_hide_option", false);
                    if (intent.getBooleanExtra("readd_icon", false)) {
                        GalnoNoService.this.addFloatIcon();
                    }
                    if (curr_global_mode_hide_option) {
                        AppHideConfig.setModeHideOption(0, false);
                        FooApp.mainHandler.post(GalnoNoService.this.updateIconRunnable);
                        try {
                            GalnoNoService.this.actionHandler.sendStringQ2("curr_global_mode_hide_option");
                        } catch (Exception e) {
                        }
                    } else {
                        boolean shownonlockscreen = intent.getBooleanExtra("shownonlockscreen", true);
                        boolean screenOn = ScreenUtils.isScreenOn();
                        if (GalnoNoService.this.isAutoHideEnabled(true)) {
                            if (shownonlockscreen) {
                                GalnoNoService.this.showFloatIcon(screenOn);
                            } else {
                                GalnoNoService.this.refreshWindowType();
                            }
                        } else {
                            GalnoNoService.this.refreshWindowType();
                        }
                    }
                } else if (action.equals("android.intent.action.PHONE_STATE")) {
                    String phoneState = intent.getExtras().getString("state");
                    if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        if (!ScreenUtils.isKeyguardLocked()) {
                            GalnoNoService.this.showFloatIcon(false);
                        }
                        GalnoNoService.finishDrag(GalnoNoService.this);
                    } else if (!phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)
                            && phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE) && !ScreenUtils.isKeyguardLocked()) {
                        GalnoNoService.this.refreshWindowType();
                    }
                } else if (action.equalsIgnoreCase("com.galnono.android.intent.REFRESH_THUMBNAIL")) {
                    GalnoNoService.updateCircleState(GalnoNoService.this);
                } else if (action.equalsIgnoreCase("com.galnono.android.intent.REFRESH_FV_STATUS")) {
                    UsageStatManager.refreshStatus();
                } else if ("com.galnono.android.intent.ICON_STYLE".equals(action)) {
                    refreshIcon();
                } else if ("com.galnono.android.intent.START_APP_FAIL".equals(action)) {
                    boolean resultFlag = intent.getBooleanExtra("com.galnono.android.intent.START_APP_FAIL", true);
                    GalnoNoService service = GalnoNoService.this;
                    ActionList actionList = service.scriptTask;
                    if (actionList != null) {
                        int index = service.appState;
                        if (index >= 0 && index < actionList.actions.size()) {
                            BaseAction currentAction = (BaseAction) service.scriptTask.actions.get(service.appState);
                            if (currentAction instanceof StartAppAction) {
                                ((StartAppAction) currentAction).setLaunchResult(!resultFlag ? -1 : 1);
                            }
                        }
                    }
                } else if ("com.galnono.android.intent.PERMISSION_WINDOW_SHOWN".equals(action)) {
                    GalnoNoService.this.updateHideState(true, true);
                } else if ("com.galnono.android.intent.PERMISSION_WINDOW_HIDDEN".equals(action)) {
                    GalnoNoService.this.updateHideState(false, true);
                } else if ("com.galnono.android.intent.OPEN_RECENT_LIST".equals(action)) {
                    AccessServiceManager.openRecentList();
                } else if ("com.galnono.android.intent.RUN_ACTION_SET".equals(action)) {
                    String actionSetName = intent.getStringExtra("action");
                    if (AndroidUtils.isEmpty(actionSetName)) {
                        ToastUtils.showToast(com.galnono.android.galnono.fvvideoplayer.R.string.no_action_found_toast, 1);
                        return;
                    }
                    ActionList actionSet = ActionSetManager.getActionSet(actionSetName);
                    if (actionSet == null) {
                        ToastUtils.showText(actionSetName + " "
                                + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.no_action_found_toast), 1);
                        return;
                    }
                    GalnoNoService.this.runActionSet(actionSet, null, null);
                } else if ("com.galnono.android.intent.RUN_WORKFLOW".equals(action)) {
                    String name = intent.getStringExtra("action");
                    if (!AndroidUtils.isEmpty(name)) {
                        int notificationId = intent.getIntExtra("notifyId", 0);
                        if (notificationId > 0) {
                            try {
                                GalnoNoService.this.eventListener.setStyle(notificationId);
                            } catch (Exception e) {
                            }
                        }
                        AndroidUtils.closeSystemDialogs();
                        GestureConfig.GestureItem workflowItem = new GestureConfig.GestureItem();
                        workflowItem.action = 32;
                        workflowItem.workflowName = name;
                        GalnoNoService.this.performAction(0, workflowItem, null, null);
                    }
                } else if ("com.galnono.android.intent.SHOW_SHORTCUT_GROUP".equals(action)) {
                    String shortcutData = intent.getStringExtra("action");
                    try {
                        GalnoNoService.this.actionHandler.setString(shortcutData);
                    } catch (Exception e) {
                    }
                } else if ("com.galnono.android.intent.CHG_SETTING".equals(action)) {
                    String paramName = intent.getStringExtra("galnono_chg_key");
                    try {
                        if (paramName.equals("float_gravity")) {
                            boolean leftEnabled = intent.getBooleanExtra("float_gravity", true);
                            boolean leftShow = intent.getBooleanExtra("mainui_float_video_y", false);
                            int real_size = intent.getIntExtra("float_icon_real_size", 0);
                            GalnoNoService.this.eventListener.configure(leftEnabled, leftShow, real_size);
                        } else {
                            GalnoNoService.this.eventListener.setAttribute(paramName, null);
                        }
                    } catch (Exception e) {
                    }
                } else if ("com.galnono.android.intent.WIDGET_SEARCH".equalsIgnoreCase(action)) {
                    GestureConfig.GestureItem searchItem = new GestureConfig.GestureItem();
                    searchItem.action = 49;
                    GalnoNoService.this.performAction(0, searchItem, null, null);
                } else if (("android.net.wifi.WIFI_STATE_CHANGED".equalsIgnoreCase(action)
                        || "android.net.conn.CONNECTIVITY_CHANGE".equalsIgnoreCase(action))
                        && AppSettings2.getInstance().getBoolean("adb_restart_on_wifi", false)) {
                    FooApp.workHandler.removeCallbacks(GalnoNoService.this.guideRunnable);
                    FooApp.workHandler.postDelayed(GalnoNoService.this.guideRunnable, 5000L);
                }
            }
        };
        daemonReceiver.setListener(receiverCallback);
    }

    static boolean isAppContainerActive(GalnoNoService service) {
        return service.appContainerActive;
    }

    static void setDownTime(GalnoNoService service, long time) {
        service.downTime = time;
    }

    static boolean callCheckState(GalnoNoService service, int value) {
        return service.checkState(value);
    }

    private void refreshAll() {
        actionHandler.performI1();
        UsageStatManager.flushUsage();
        DoodleManager.getInstance().refresh(false);
        FooApp.workHandler.post(refreshRunnable);
    }

    static boolean isInputFocused(GalnoNoService service) {
        return service.inputFocused;
    }

    static void setLastEventTime(GalnoNoService service, long time) {
        service.lastEventTime = time;
    }

    static boolean callIsReady(GalnoNoService service) {
        return service.isReady();
    }

    static Runnable getIconResetRunnable(GalnoNoService service) {
        return service.iconResetRunnable;
    }

    static void setBitmapCount(GalnoNoService service, int count) {
        service.bitmapCount = count;
    }

    static void callRemoveGuideContainer(GalnoNoService service) {
        service.removeGuideContainer();
    }

    static CircleGuideContainer getGuideContainer(GalnoNoService service) {
        return service.guideContainer;
    }

    static void setCurrentPackage(GalnoNoService service, String packageName) {
        service.currentPackage = packageName;
    }

    static void callUpdateViews(GalnoNoService service) {
        service.updateViews();
    }
}
