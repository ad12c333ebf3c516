package com.galnono.android.galnono.fvprocess;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import callback.ResultListener;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooIntent;
import com.galnono.android.LocalSocketService;
import com.galnono.android.adb.GalnoNoAdbClient;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.GalnoNoServiceCallback;
import com.galnono.android.galnono.ai.BasePanel;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.screencapture.ScreenRecorderManager;
import com.galnono.android.galnono.settings.FloatIconSettings;
import com.galnono.android.galnono.syswidget.FVSysWidgetProvider;
import com.galnono.android.gesture.GesturePanel;
import com.galnono.android.webdav.WebdavConfig;
import accessibility.input.ActionController;
import accessibility.input.ActionSetManager;
import app.ai2.AiButton;
import app.config.AppHideConfig;
import app.config.AutoSleepApps;
import app.config.GestureConfig;
import app.config.NotifyConfig;
import app.config.PinStore;
import app.config.ShortcutGroupCache;
import app.ftp.FtpConfig;
import app.gesture.GestureLib;
import image.FormatIconCache;
import app.notify.NotificationWrapper;
import app.overlay.AccessibilityWindowHelper;
import app.overlay.WindowOverlayView;
import app.smb.SmbConnection;
import app.theme.ThemeManager2;
import tips.TipsManager;
import app.util2.AndroidUtils;
import utils.AndroidVersion;
import app.util2.AppCache;
import app.util2.DisplayUtil;
import app.util2.LogUtil;
import app.util2.NotificationUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.widget.SysWidgetWatcher;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class GalnoNoService extends LocalSocketService {
    private static int NOTIFICATION_ID;
    private static int sLastHeight;
    private static int dragThreshold;
    private static int iconPadding;
    private static int animDuration;

    public FloatIconState layoutState = new FloatIconState();
    private WindowManager overlayWindowManager;
    private WindowManager windowManager;
    private WindowManager.LayoutParams panelLayoutParams;
    private WindowManager.LayoutParams iconLayoutParams;
    private ImageView iconImage;
    private View panelView;
    private View floatView;
    private FloatIconView leftIcon;
    private FloatIconView rightIcon;
    FloatIconView floatIcon;
    WindowManager.LayoutParams containerLayoutParams;
    private WindowManager.LayoutParams backgroundLayoutParams;
    CircleImageView circleImage;
    GesturePanel gesturePanel;
    ImageView backgroundImage;
    private int activeIconCount = 0;

    private Runnable clearRunnable;
    private TipsManager tipsManager;

    boolean gestureEnabled = false;
    int dragCount = 0;
    boolean autoHide = false;
    private long gestureTime = 0;
    Handler handler = null;
    protected boolean active = false;
    private boolean dockVisible = false;
    private boolean layoutPending = false;
    private boolean dragging = false;
    private ContentObserver settingsObserver;
    private int bitmapCount = 0;
    public final FVMainServiceWrapper actionHandler = new FVMainServiceWrapper(this);

    public String currentPackage2 = null;
    public String currentActivity = null;
    public boolean fullscreenMode = false;

    protected boolean isShowingMenu = false;
    private int lastEdge = 0;
    public boolean isCapturing = false;
    protected ActionCallback eventListener = new ActionCallback();
    
    /**
     * Reapplies the icon-enabled state for the side the float icon is on. Any throwable is
     * swallowed, because this may run before floatIcon exists.
     */
    Runnable updateIconRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                GalnoNoService galnoNoService = GalnoNoService.this;
                GalnoNoService.setIconEnabled2(galnoNoService, galnoNoService.floatIcon.isLeftSide());
            } catch (Throwable unused) {
            }
        }
    };
    Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService.this.handleOcrResult(false, null, false, null);
        }
    };
    private CircleAppContainer appContainer = null;
    private AppCache.AppItem pendingCallback = null;
    private String pendingPackage2 = null;
    private int lastRotation = -1;
    private String pendingPackage3 = null;
    private boolean pendingFlag = false;
    String lastPackage = null;
    private int dragStartY = 0;
    Runnable dismissRunnable;
    /**
     * Asks both icons to show again after a drag. A failure on the first icon also skips the
     * second.
     */
    Runnable checkIconsTask = new Runnable() {
        @Override
        public void run() {
            try {
                GalnoNoService.getBackupFloatIcon(GalnoNoService.this).requestShowAfterDrag();
                GalnoNoService.getRightIcon(GalnoNoService.this).requestShowAfterDrag();
            } catch (Exception unused) {
            }
        }
    };
    private Runnable updateRunnable;
    private AiButton actionMenu = null;
    /**
     * Does nothing until the overlay view exists, then passes along its current height.
     */
    Runnable heightAdjuster = new Runnable() {
        @Override
        public void run() {
            if (GalnoNoService.getOverlayView(GalnoNoService.this) != null) {
                GalnoNoService galnoNoService = GalnoNoService.this;
                GalnoNoService.onTopDetectHeightChanged(galnoNoService, GalnoNoService.getOverlayView(galnoNoService).getHeight());
            }
        }
    };
    private boolean gestureDetected;
    PendingIntent pendingIntent = null;
    private FloatTouchListener touchListener = new FloatTouchListener();
    ActionController actionSetHolder;
    long delayStartTime = 0;
    private Runnable helperRunnable = new Runnable() {
        @Override
        public void run() {
            WindowOverlayView overlayManager = GalnoNoService.this.actionManager;
        }
    };
    boolean flagOne = false;
    boolean flagTwo = false;
    public boolean forceHidden = false;
    AtomicInteger adbRequestId;
    boolean clipMonitorEnabled;

    Runnable adbConnectedRunnable;

    /**
     * Mutable layout state for the floating icon, shared by the service and its callbacks.
     */
    public class FloatIconState {
        public int screenWidth;
        public int startY;
        public int width;
        public int startX;
        public int alpha;
        public int screenHeight;
        private int height;
        public boolean isDocked;
        public boolean isHidden;
        public int offsetY;
        public int defaultContentTop;
        public boolean locked;
        public int anchorMode;
        /**
         * Both defaults are taken from the status bar height when this state object is created.
         */
        public int defaultHeight = DisplayUtil.getStatusBarHeight(FooApp.context);
        public boolean isAnimating = false;
        public float alpha2 = 0.5f;
        public int mode = 0;
        public int defaultSize = DisplayUtil.getStatusBarHeight(FooApp.context);
        public int lastX = 0;
        public int lastY = 0;
        public boolean visible = true;
        public boolean enabled = true;

        /**
         * Heights of 10 or less count as unset. A docked icon then falls back to the status bar
         * height, and an undocked one reports 0.
         */
        public int getEffectiveHeight() {
            if (this.height > 10) {
                return this.height;
            }
            if (this.isDocked) {
                return this.defaultHeight;
            }
            return 0;
        }

        public void setHeight(int i) {
            this.height = i;
        }

        public int getHeight2() {
            return this.height;
        }
    }

    /**
     * Callback stub through which other components push settings changes, notifications and icon
     * refresh requests into this service.
     */
    public class ActionCallback extends GalnoNoServiceCallback.GalnoNoServiceCallbackStub {
        private int listenerMode = 1;
        long callbackId = 0;
        boolean hidden = false;
        int count = 0;
        Rect bounds = new Rect();
        ArrayList listA = new ArrayList();
        ArrayList listB = new ArrayList();
        ResultListener onShowListener = new ResultListener() {
        };
        ResultListener clipListener = new ResultListener() {
        };
        boolean flagAdded = false;
        long lastUpdateTime = 0;

        @Override
        public void setData(byte[] bArr) {
            GalnoNoAdbClient.sendData(bArr);
        }

        @Override
        public void setAnimated(boolean z) {
            if (z) {
                SysWidgetWatcher.getInstance().setup(actionSetHolder, new SysWidgetWatcher.Listener() {
                });
            }
            SysWidgetWatcher.getInstance().enableWatch(z);
        }

        @Override
        public void setStyle(int i) {
            // Cancels the notification whose id is passed in. A null NotificationManager is
            // tolerated.
            NotificationManager notificationManager = (NotificationManager) FooApp.context.getSystemService("notification");
            if (notificationManager != null) {
                notificationManager.cancel(i);
            }
        }

        @Override
        public void onAttach() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ScreenRecorderManager.getInstance().resumePanels();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void setPriority(int i) {
            // The new direction is stored before the position is refreshed, so the refresh uses
            // it.
            GalnoNoService.setLastDirection(GalnoNoService.this, i);
            GalnoNoService.this.refreshIconPosition();
        }

        @Override
        public void setStatus(int i) {
            FooAccessibilityService.getInstance();
            actionHandler.sendStatus(i, null);
        }

        @Override
        public void onDetach() {
            // onActivate() runs only when the touch state reports the touch as handled. Its errors
            // are ignored.
            if (GalnoNoService.getTouchState(GalnoNoService.this).isTouchHandled()) {
                try {
                    onActivate();
                } catch (Exception unused) {
                }
            }
        }

        @Override
        public void reportEvent(int i, String str, String str2, boolean z, String str3) {
            NotificationManager notificationManager = (NotificationManager) FooApp.context.getSystemService("notification");
            RemoteViews remoteViews = new RemoteViews(GalnoNoService.this.getPackageName(), R.layout.icon_hide_notification);
            NotificationUtils.Style style = NotificationUtils.getStyle();
            remoteViews.setImageViewBitmap(R.id.icon_hide_notification_icon, ResourceUtil.getBitmap(R.drawable.foo_icon));
            remoteViews.setTextColor(R.id.icon_hide_notification_title, style.titleColor);
            remoteViews.setTextViewTextSize(R.id.icon_hide_notification_title, 0, style.titleSize);
            remoteViews.setTextColor(R.id.icon_hide_notification_content, style.contentColor);
            remoteViews.setTextViewTextSize(R.id.icon_hide_notification_content, 0, style.contentSize);
            remoteViews.setTextViewText(R.id.icon_hide_notification_title, str);
            remoteViews.setTextViewText(R.id.icon_hide_notification_content, str2);
            Notification.Builder builder = new Notification.Builder(GalnoNoService.this);
            builder.setContent(remoteViews);
            builder.setOngoing(z);
            builder.setSmallIcon(R.drawable.foo_icon);
            // The body only becomes clickable when a workflow action name is given; an empty or
            // null action leaves just the close button wired.
            if (!AndroidUtils.isEmpty(str3)) {
                FooIntent fooIntent = new FooIntent(GalnoNoService.this, FooDaemonReceiver.class);
                fooIntent.setAction("com.galnono.android.intent.RUN_WORKFLOW");
                fooIntent.putExtra("action", str3);
                // Ongoing notifications leave out the id on the workflow intent; only
                // notifications the user can dismiss carry "notifyId" with the action.
                if (!z) {
                    fooIntent.putExtra("notifyId", i);
                }
                // Each notification id is used as the request code, so every id gets its own
                // PendingIntent. 134217728 is PendingIntent.FLAG_UPDATE_CURRENT, so re-posting the
                // same id replaces the extras in the existing intent. On API 31 and later
                // FLAG_IMMUTABLE (33554432) is added, because that platform level requires the
                // mutability to be stated.
                PendingIntent broadcast = PendingIntent.getBroadcast(GalnoNoService.this, i, fooIntent, 134217728 | (AndroidVersion.getSdkInt() >= 31 ? 33554432 : 0));
                NotificationUtils.setClickAction(remoteViews, R.id.v_fv_notification, broadcast, true);
            }
            FooIntent fooIntent2 = new FooIntent(GalnoNoService.this, FooDaemonReceiver.class);
            fooIntent2.setAction("com.galnono.android.intent.ICON_NOTIFY_CLOSE");
            fooIntent2.putExtra("notifyId", i);
            LogUtil.logError("EEE", "show notify id:" + i);
            // Same request code as the workflow intent above, but the action differs, so the
            // platform treats the two as separate PendingIntents and neither overwrites the other.
            PendingIntent broadcast2 = PendingIntent.getBroadcast(GalnoNoService.this, i, fooIntent2, 134217728 | (AndroidVersion.getSdkInt() >= 31 ? 33554432 : 0));
            NotificationUtils.setClickAction(remoteViews, R.id.icon_hide_notification_close, broadcast2, true);
            // The channel has to be attached to the builder before build() is called further down.
            NotificationWrapper.attachChannel(notificationManager, 505, null, builder);
            Bundle bundle = new Bundle();
            bundle.putString("android.title", str);
            bundle.putString("android.text", str2);
            // The custom RemoteViews holds the title and text only inside its layout, so they are
            // also copied into the standard "android.title" and "android.text" extras.
            if (AndroidVersion.getSdkInt() >= 21) {
                builder.addExtras(bundle);
            }
            notificationManager.notify(i, builder.build());
            onShow();
        }

        @Override
        public void onRelease() {
            // The preference stores transparency as a percent, so it is inverted into an opacity
            // fraction. The default 50 gives 0.5, and a stored 20 gives (100 - 20) / 100 = 0.8.
            float intPref = (100 - AppSettings2.getInstance().getIntPref("icon_alpha", 50)) / 100.0f;
            FloatIconState floatIconState = layoutState;
            if (floatIconState != null) {
                floatIconState.alpha2 = intPref;
            }
            // The icon views are updated through the posted runnable, not on the thread that
            // delivered this callback. Any failure while restyling is swallowed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        GalnoNoService.getBackupFloatIcon(GalnoNoService.this).setIconImageStyle(FloatIconView.ImageStyle.DEF);
                        GalnoNoService.getRightIcon(GalnoNoService.this).setIconImageStyle(FloatIconView.ImageStyle.DEF);
                        // getCurrentLine() is read twice, and apply() runs only when it is
                        // non-null.
                        if (FloatIconSettings.getInstance().getCurrentLine() != null) {
                            FloatIconSettings.getInstance().getCurrentLine().apply();
                        }
                        GalnoNoService.getBackupFloatIcon(GalnoNoService.this).refreshImage();
                        GalnoNoService.getRightIcon(GalnoNoService.this).refreshImage();
                    } catch (Exception unused) {
                    }
                }
            });
        }

        @Override
        public String getVersion() {
            // The activity name is included only while fullscreenMode is set.
            return AndroidUtils.joinWithComma(currentPackage2, fullscreenMode ? currentActivity : null);
        }

        @Override
        public void onSync() {
            // If the app container is missing or hidden, circle panel 1 is hidden instead.
            // Otherwise the container is dismissed from the overlay window manager.
            if (GalnoNoService.getAppContainer(GalnoNoService.this) == null || !GalnoNoService.getAppContainer(GalnoNoService.this).isShown()) {
                final BasePanel circlePanel = BasePanel.get(1);
                if (circlePanel != null && circlePanel.isShown()) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This is checked again inside the runnable because the panel may
                            // already be gone by the time the main handler runs it.
                            if (circlePanel != null && circlePanel.isShown()) {
                                circlePanel.hide();
                            }
                        }
                    });
                }
            } else {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        GalnoNoService.getAppContainer(GalnoNoService.this).dismiss(GalnoNoService.getOverlayWindowManager(GalnoNoService.this));
                    }
                });
            }
            // These flags are reset and the state reset is scheduled in both branches, without
            // waiting for the posted hide or dismiss to run.
            isShowingMenu = false;
            GalnoNoService.setGuideShown2(GalnoNoService.this, false);
            flagTwo = false;
            scheduleStateReset();
        }

        @Override
        public void setAttribute(String str, String str2) {
            if (str.equalsIgnoreCase("iconGestureSetting")) {
                LogUtil.logError("GalnoNoService", "fv settingChanged KEY_FAKE_ICON_GESTURE_SETTING");
                GestureConfig.load(true);
                GestureLib.forType(1).reload();
                GestureLib.forType(2).reload();
                GestureConfig.GestureItem itemLoop = GestureConfig.findItem(7);
                // Dragging stays enabled unless gesture item 7 is absent or its action is 6.
                GalnoNoService.setDragging(GalnoNoService.this, !(itemLoop == null || itemLoop.action == 6));
            } else {
                if (str.equalsIgnoreCase("ftpCfgs")) {
                    FtpConfig.clearCache();
                } else if (str.equalsIgnoreCase("webdavCfgs")) {
                    WebdavConfig.clearConfigs();
                } else if (str.equalsIgnoreCase("smbCfgs")) {
                    SmbConnection.clearCache();
                } else if (str.equalsIgnoreCase("global_app_default_hide")) {
                    // The mode is captured before load() so a change caused by the reload can be
                    // detected.
                    int mode = AppHideConfig.getModeHideOption();
                    AppHideConfig.load();
                    final boolean changed = AppHideConfig.getModeHideOption() != mode;
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A refresh happens only when the mode really changed and isDragging
                            // is false; every other case just sets the animating flag. The
                            // icon-enabled update runs either way.
                            if (!GalnoNoService.isDragging(GalnoNoService.this) && changed) {
                                GalnoNoService.this.refreshIconState();
                                GalnoNoService.this.refreshNotification();
                            } else {
                                GalnoNoService.setAnimating(GalnoNoService.this, true);
                            }
                            GalnoNoService galnoNoService = GalnoNoService.this;
                            GalnoNoService.setIconEnabled2(galnoNoService, galnoNoService.floatIcon.isLeftSide());
                        }
                    });
                } else {
                    // This branch returns early and so skips the common tail. When the flag is set
                    // the icon state is refreshed, otherwise the notification is refreshed.
                    if (str.equalsIgnoreCase("hide_icon_no_notify")) {
                        GalnoNoService.setDragging3(GalnoNoService.this, AppSettings2.getInstance().getBoolean("hide_icon_no_notify", false));
                        if (GalnoNoService.isDragging(GalnoNoService.this)) {
                            LogUtil.logError("EEE", "remove hide icon notify");
                            GalnoNoService.this.refreshIconState();
                        } else {
                            LogUtil.logError("EEE", "add hide icon notify");
                            GalnoNoService.this.refreshNotification();
                        }
                        return;
                    } else if (str.equalsIgnoreCase("auto_sleep_apps")) {
                        AutoSleepApps.load();
                    } else if (str.equalsIgnoreCase("lse_apps")) {
                        GalnoNoService.setResultList(GalnoNoService.this, AppSettings2.getInstance().getLseApps());
                    } else if (str.equalsIgnoreCase("hide_main_icon_swipe_gesture")) {
                        GalnoNoService.setSwiping(GalnoNoService.this, AppSettings2.getInstance().getBoolean(str, false));
                    } else if (str.equals("auto_actions_cfg_chg")) {
                        ActionSetManager.load();
                    } else if (str.equals("pin_apps")) {
                        PinStore.load();
                    } else if (str.equals("down_swipe_short_distance_2")) {
                        // Distances are stored as a percent of thumbSizePx. The default 200 with a
                        // thumbSizePx of 48 gives 200 * 48 / 100 = 96. Integer division truncates.
                        GalnoNoService.setHideLevelB((AppSettings2.getInstance().getIntPref("down_swipe_short_distance_2", 200) * AppSettings2.thumbSizePx) / 100);
                    } else if (str.equals("side_swipe_short_distance_2")) {
                        GalnoNoService.setSavedScreenWidth((AppSettings2.getInstance().getIntPref("side_swipe_short_distance_2", 320) * AppSettings2.thumbSizePx) / 100);
                    } else if (str.equals("icon_long_press_time")) {
                        GalnoNoService.setSavedScreenHeight(AppSettings2.getInstance().getIntPref(str, 300));
                    } else if (str.equals("icon_db_click_detect_time")) {
                        GalnoNoService.setHideLevelA(AppSettings2.getInstance().getIntPref(str, 200));
                    } else if ("vibration_fb".equals(str)) {
                        GalnoNoService.setSavedStatusHeight(AppSettings2.getInstance().getIntPref("vibration_fb", 0));
                    } else if ("show_button_text".equals(str)) {
                        AppSettings2.getInstance().refreshShowButtonText(true);
                    } else if ("global_mode_hide_option".equals(str)) {
                        int intPref = AppSettings2.getInstance().getIntPref(str, 1);
                        // The stored option is applied first. The current mode is overwritten, and
                        // peers notified, only when it is non-zero and differs from the new value.
                        // Both paths return.
                        AppHideConfig.setHideOptionMode(intPref, true);
                        if (AppHideConfig.getModeHideOption() != 0 && AppHideConfig.getModeHideOption() != intPref) {
                            AppHideConfig.setModeHideOption(intPref, false);
                            handler.post(updateIconRunnable);
                            GalnoNoService.this.actionHandler.sendSettingChanged("curr_global_mode_hide_option");
                            return;
                        }
                        return;
                    } else if ("curr_global_mode_hide_option".equals(str)) {
                        LogUtil.logError("EEE", "fv global hide:" + AppSettings2.getInstance().getIntPref(str, 0));
                        int mode2 = AppHideConfig.getModeHideOption();
                        AppHideConfig.setModeHideOption(AppSettings2.getInstance().getIntPref(str, 0), true);
                        int hideMode = AppHideConfig.getModeHideOption();
                        handler.post(updateIconRunnable);
                        // A refresh is only needed when the mode crosses between zero and
                        // non-zero. Changing from one non-zero mode to another only reposts the
                        // icon update.
                        if ((mode2 != 0 && hideMode == 0) || (mode2 == 0 && hideMode != 0)) {
                            if (!GalnoNoService.isDragging(GalnoNoService.this)) {
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        GalnoNoService.this.refreshIconState();
                                        GalnoNoService.this.refreshNotification();
                                    }
                                });
                            }
                            // Reaching this point with a non-zero old mode means the mode has just
                            // turned zero. The hint toast is shown at most 6 times in total,
                            // counted in "total_toast_count".
                            if (mode2 != 0) {
                                int intPref2 = AppSettings2.getInstance().getIntPref("total_toast_count", 0);
                                if (intPref2 < 6) {
                                    ToastUtils.show(ResourceUtil.getString(R.string.button_exit) + " \"" + ResourceUtil.getString(R.string.manual) + "-" + ResourceUtil.getString(R.string.action_hide) + "\"", 0);
                                    AppSettings2.getInstance().setIntPref("total_toast_count", intPref2 + 1);
                                }
                            }
                        }
                        return;
                    } else if (str.equals("shortcut_group")) {
                        if (ShortcutGroupCache.loaded) {
                            ShortcutGroupCache.loadGroups(str2);
                        }
                    } else if (str.equals("shortcut_group_visible")) {
                        // Only the exact value "y" forces the icon hidden; any other value,
                        // including null, clears it.
                        if ("y".equals(str2)) {
                            GalnoNoService.this.forceHidden = true;
                        } else {
                            GalnoNoService.this.forceHidden = false;
                        }
                        handler.post(updateIconRunnable);
                    } else if (str.equals("float_icon_real_size") || str.equals("float_icon_show_percentage")) {
                        // Failures in these size, alpha and style refreshes are ignored, so one
                        // bad setting cannot break the handling of the others.
                        try {
                            updateIconSize();
                        } catch (Exception e) {
                        }
                    } else if (str.equals("icon_alpha")) {
                        try {
                            onRelease();
                        } catch (Exception e) {
                        }
                    } else if (str.equals("float_icon_style")) {
                        try {
                            onUpdate();
                        } catch (Exception e) {
                        }
                    } else if (str.equals("global_icon_disabled")) {
                        try {
                            // Input mode is left before the disabled flag changes. The current
                            // hide mode is then resynced from its preference, before onHide() and
                            // the widget and peer updates.
                            if (GalnoNoService.isInputShown(GalnoNoService.this)) {
                                GalnoNoService.this.hideForInput();
                            }
                            GalnoNoService.setLocked2(GalnoNoService.this, AppSettings2.getInstance().getBoolean("global_icon_disabled", false));
                            LogUtil.logError("EEE", "global icon disabled: " + GalnoNoService.isIconHidden(GalnoNoService.this));
                            int mode3 = AppSettings2.getInstance().getIntPref("curr_global_mode_hide_option", 0);
                            if (AppHideConfig.getModeHideOption() != mode3) {
                                AppHideConfig.setModeHideOption(mode3, true);
                            }
                            onHide();
                            FVSysWidgetProvider.updateIcon();
                            GalnoNoService.this.actionHandler.notifyGlobalIconChanged();
                        } catch (Exception e) {
                        }
                    } else if (str.equals("appSwitcherCircles")) {
                        CircleAppContainer.updateRingLayout();
                        FloatIconState floatIconState = layoutState;
                        int i = floatIconState.startY;
                        int i2 = CircleAppContainer.centerIconSize;
                        // The icon's startY must leave half the centre icon plus half the icon
                        // width free at the top and bottom. With centerIconSize 100 and width 40,
                        // the valid range is 70 to screenHeight - 70. Outside that range the icon
                        // is moved using mode 3.
                        if (i >= (i2 / 2) + (floatIconState.width / 2) && i <= (floatIconState.screenHeight - (i2 / 2)) - (floatIconState.width / 2)) {
                            return;
                        }
                        GalnoNoService.updateDisplayPosition(GalnoNoService.this, 3, false);
                    } else if (str.equals("languageChange")) {
                        FooAccessibilityService.getInstance();
                        CircleAppContainer.clearItemCache();
                        // Gesture descriptions are rebuilt 1500 ms later on the main handler, not
                        // at once.
                        FooApp.mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GestureConfig.initDescriptions();
                            }
                        }, 1500L);
                    } else if ("theme_pkg".equals(str)) {
                        // After a theme change every cached visual is dropped: the container, its
                        // item cache, format icons, the last icon id and the action panel. The
                        // tips icon is refreshed in place.
                        ThemeManager2.getInstance().reloadTheme();
                        if (GalnoNoService.getAppContainer(GalnoNoService.this) != null) {
                            if (GalnoNoService.getAppContainer(GalnoNoService.this).isShown()) {
                                GalnoNoService.getAppContainer(GalnoNoService.this).dismiss(GalnoNoService.getOverlayWindowManager(GalnoNoService.this));
                            }
                            GalnoNoService.setAppContainer(GalnoNoService.this, null);
                        }
                        CircleAppContainer.clearItemCache();
                        FormatIconCache.getInstance().clearCache();
                        GalnoNoService.setLastIconResId(GalnoNoService.this, -1);
                        if (GalnoNoService.getTipsManager(GalnoNoService.this) != null) {
                            GalnoNoService.getTipsManager(GalnoNoService.this).updateOpIcon();
                        }
                        if (GalnoNoService.getActionPanel(GalnoNoService.this) != null) {
                            GalnoNoService.setActionPanel(GalnoNoService.this, null);
                        }
                    } else if ("rootExplorer".equals(str)) {
                        FooApp.rootExplorer = AppSettings2.getInstance().getBoolean("rootExplorer", false);
                    } else if ("icon_enable_acc_type".equals(str)) {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AccessibilityWindowHelper.getInstance().setAccessibilityEnabled(AppSettings2.getInstance().isAccEnabled());
                            }
                        });
                    } else if ("notification_list_changed".equals(str)) {
                        // Only the layout bucket is compared across the reload: more than 4 items
                        // is bucket 2, otherwise bucket 1. Going from 4 to 5 items changes the
                        // bucket and triggers a full refresh; a change inside a bucket only sets
                        // the hidden-by-user flag.
                        int i3 = NotifyConfig.items.size() > 4 ? 2 : 1;
                        NotifyConfig.load(true);
                        if (i3 == (NotifyConfig.items.size() > 4 ? 2 : 1)) {
                            GalnoNoService.setHiddenByUser(GalnoNoService.this, true);
                        } else {
                            GalnoNoService.this.refreshIconState();
                            GalnoNoService.this.refreshNotification();
                        }
                    } else if ("showGestureTracking".equals(str)) {
                        GalnoNoService.this.gestureEnabled = AppSettings2.getInstance().getBoolean("showGestureTracking", false);
                    } else {
                        return;
                    }
                }
            }
        }
    }
}
