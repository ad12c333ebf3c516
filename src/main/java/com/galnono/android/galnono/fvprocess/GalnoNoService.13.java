package com.galnono.android.galnono.fvprocess;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import com.galnono.android.AppSettings2;
import com.galnono.android.ClipboardMonitorActivity;
import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;
import com.galnono.android.FooIntent;
import com.galnono.android.LocalSocketService;
import com.galnono.android.ShadowActivity;
import com.galnono.android.StoragePaths;
import com.galnono.android.clipboard.ClipboardMonitor;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.GalnoNoServiceCallback;
import com.galnono.android.galnono.IconPositionDialog;
import com.galnono.android.galnono.ai.BasePanel;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.screencapture.ScreenRecorderManager;
import com.galnono.android.galnono.screencapture.ScreenShotter;
import com.galnono.android.gesture.GesturePanel;

import app.config.AppHideConfig;
import config.ErrorText;
import app.config.NotifyConfig;
import homewidget.SysWidgetPlugin;
import java.util.ArrayList;
import java.util.List;
import app.ai2.AiButton;
import message.ErrorDialog;
import app.notify.NotificationWrapper;
import app.capture.CircleOverlayView;
import panel.MainPanel;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import util.AndroidVersion;
import util.AppHelper;
import app.util2.DisplayUtil;
import app.util2.LogUtil;
import app.util2.NotificationUtils;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import util.ThemeUtils;
import app.util2.ViewDimens;

/**
 * Service that owns the floating icons, the focus marker, the gesture overlay and the ongoing
 * notification. Views are added through windowManager, and the circle app container goes through
 * appWindowManager.
 */
public class GalnoNoService extends LocalSocketService {
    private WindowManager windowManager;
    private WindowManager appWindowManager;
    private CircleOverlayView extraPanel;
    private FrameLayout focusLayout;
    private ImageView focusView;
    public WindowManager.LayoutParams focusLayoutParams;
    private RemoteViews notificationViews;
    private Notification notification;
    private IconPositionDialog mainUi;
    public MainPanel mainPanel;
    private View floatView;
    private WindowManager.LayoutParams floatViewParams;
    private View panelView;
    FloatIconView floatIcon;
    private ContentObserver settingsObserver;
    private Context windowContext;
    GesturePanel gesturePanel;
    ImageView gestureResultPanel;
    View gestureResultContainer;
    CircleImageView gestureResultIcon;
    TextView gestureResultTitle;
    WindowManager.LayoutParams gestureLayoutParams;
    private FloatIconView leftIcon;
    private FloatIconView rightIcon;
    private CircleImageView backIcon;
    private WindowManager.LayoutParams backIconLayoutParams;
    public FloatIconState layoutState = new FloatIconState();
    boolean gestureEnabled = false;
    int touchMode = 0;
    boolean gesturePanelAdded = false;
    private boolean backIconAdded = false;
    Handler handler = null;
    private int focusSize = 12;
    private boolean iconHidden = false;
    private boolean iconLocked = false;
    public final ServiceActionHandler actionHandler = new ServiceActionHandler(this);
    FooDaemonReceiver daemonReceiver = null;
    public boolean mainUiShown = false;
    private ScreenShotter screenCapture = null;
    public boolean isCapturing = false;
    protected ActionCallback eventListener = new ActionCallback();
    /**
     * Any error while updating the icon side is ignored, including the case where floatIcon has
     * not been created yet.
     */
    Runnable iconSideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                GalnoNoService service = GalnoNoService.this;
                GalnoNoService.updateIconSide(service, service.floatIcon.isLeftSide());
            } catch (Throwable e) {
            }
        }
    };
    private CircleAppContainer appContainer = null;
    private AppHelper.AppItem pendingCallback = null;
    private int pendingFlags = 0;
    String pendingAction = null;
    private ActionPanel actionPanel = null;
    private AiButton actionMenu = null;
    public boolean isInCircleMode = false;
    PendingIntent pendingIntent = null;
    private FloatTouchListener touchListener = new FloatTouchListener();
    private Runnable delayStartRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService service = GalnoNoService.this;
            // Zero marks that no delayed start is pending any more.
            service.delayStartTime = 0L;
            GalnoNoService.updateDisplayPosition(service, 9, false);
            GalnoNoService.updateIconVisibility(GalnoNoService.this, 0);
        }
    };
    String currentImageKey = null;
    int lastActionId = 0;
    /**
     * Whichever icon becomes active decides the side that updateIconSide uses.
     */
    FloatIconView.IconActiveListener iconActiveListener = new FloatIconView.IconActiveListener() {
        @Override
        public void onIconActive(FloatIconView view) {
            GalnoNoService.updateIconSide(GalnoNoService.this, view.isLeftSide());
        }
    };
    private boolean notificationCreated;
    private boolean foregroundStarted;
    long notificationTime;
    private CircleGuideContainer circleGuide;
    ContentObserver inputMethodObserver;

    /**
     * Views are released and observers and receivers are dropped before super.onDestroy, so no
     * callback reaches a service being torn down.
     */
    @Override
    public void onDestroy() {
        Log.e("EEE", "galnonoService onDestory called");
        this.leftIcon.destroy();
        this.rightIcon.destroy();
        if (this.actionMenu != null && this.actionMenu.isShowing()) {
            this.actionMenu.dismiss();
        }

        this.releaseViews();
        this.cancelPendingIntent();
        this.cancelPendingHide();
        if (this.inputMethodObserver != null) {
            Uri.withAppendedPath(Settings.Secure.CONTENT_URI, "default_input_method");
            this.getContentResolver().unregisterContentObserver(this.inputMethodObserver);
            this.inputMethodObserver = null;
        }

        this.daemonReceiver.setListener(null);
        FooAccessibilityService.setService(null);
        if (this.daemonReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered. That failure is
                // ignored and the field is then left set.
                this.unregisterReceiver(this.daemonReceiver);
                this.daemonReceiver = null;
            } catch (Exception e) {
            }
        }

        if (this.screenCapture != null) {
            this.screenCapture.release();
        }

        if (this.settingsObserver != null) {
            this.getContentResolver().unregisterContentObserver(this.settingsObserver);
            this.settingsObserver = null;
        }

        this.clearPending();
        FooActionReceiver.removeGlobalListener(this.mediaReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * Returning 1 (START_STICKY) lets the system restart the service, and a restart can deliver a
     * null intent. That is why everything except the first flag bit depends on intent being
     * non-null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each path records its own bit in guide_pms_flag: 1<<23 on every call, 1<<24 with an
        // intent, 1<<25 when not started by the system service, and 1<<26 otherwise.
        AppSettings2.getInstance().setFlagBits("guide_pms_flag", 8388608);
        if (intent != null) {
            AppSettings2.getInstance().setFlagBits("guide_pms_flag", 16777216);
            if (intent.getBooleanExtra("update_icon_gravity", false)) {
                // Orientation counts as landscape when width is greater than height. Icons are
                // rebuilt for the side whose saved gravity for that orientation is 0.
                this.reinitIcons(AppSettings2.getInstance().getFloatGravity(this.layoutState.screenWidth > this.layoutState.screenHeight) == 0);
            }

            if (intent.getBooleanExtra("show_guide_how_to", false)) {
                this.showCircleGuide(1);
            } else if (intent.getBooleanExtra("show_guide_back", false)) {
                this.showCircleGuide(4);
            } else if (intent.getBooleanExtra("show_guide_up", false)) {
                this.showCircleGuide(3);
            }

            if (intent.hasExtra("show_plugin")) {
                String id = intent.getStringExtra("show_plugin");
                if (id != null) {
                    // Widget keys carry a numeric widget id. Any other non-null id is treated as a
                    // plugin id.
                    if (SysWidgetPlugin.isWidgetKey(id)) {
                        int wId = SysWidgetPlugin.parseWidgetId(id);
                        this.actionHandler.showWidget(wId);
                    } else {
                        this.actionHandler.showPlugin(id, intent.getBooleanExtra("show_from_acitivty", false));
                    }
                }
            }

            if (intent.getBooleanExtra("show_settings", false)) {
                this.actionHandler.showSettings();
            }

            // On first start the icon position guide is shown instead of the main UI
            boolean positionGuideShown = false;
            if (!intent.getBooleanExtra("by_sys_service", false)) {
                AppSettings2.getInstance().setFlagBits("guide_pms_flag", 33554432);
                // float_gravity is written before the guide is shown, so the guide only appears
                // the first time the key is missing.
                if (!AppSettings2.getInstance().hasKey("float_gravity")) {
                    AppSettings2.getInstance().setIntPref("float_gravity", 0);
                    this.showIconPositionGuide();
                    positionGuideShown = true;
                }
            } else {
                AppSettings2.getInstance().setFlagBits("guide_pms_flag", 67108864);
            }

            if (!positionGuideShown && this.mainUi == null && intent.getBooleanExtra("show_main_ui", false)) {
                // Posted on the handler with a 50 ms delay instead of being shown inline.
                this.handler.postDelayed(() -> this.actionHandler.showMainUi(false), 50L);
            }

            if (intent.getBooleanExtra("readd_fv_icon", false)) {
                this.refreshLayout();
            }

            String theme = intent.getStringExtra("theme_package_name");
            if (!TextUtils.isEmpty(theme)) {
                // Theme packages with a version code below 136 are rejected with message 601 and
                // the saved theme stays as it was.
                if (PackageUtils.getVersionCode(FooApp.context.getPackageManager(), theme) < 136) {
                    this.actionHandler.showMessage(601);
                } else {
                    AppSettings2.getInstance().setStringPref("theme_pkg", theme);
                    this.eventListener.setAttribute("theme_pkg", null);
                    this.actionHandler.onSettingChanged("theme_pkg");
                }
            }
        }

        return 1;
    }

    /**
     * Returns defaultHeight as soon as it is positive. Because defaultHeight starts at the status
     * bar height, measuring only happens when that value was 0 or less.
     */
    public int getIconHeight() {
        if (this.layoutState.defaultHeight > 0) {
            return this.layoutState.defaultHeight;
        } else {
            if (this.panelView != null) {
                int[] location = this.getTopDetectLocation();
                // A measured top of 10 px or less is not taken as the default height, but it is
                // still stored as the current height below.
                if (location[1] > 10) {
                    this.layoutState.defaultHeight = location[1];
                }

                if (this.layoutState.getHeight() != location[1] || this.layoutState.defaultHeight > 0) {
                    this.layoutState.setHeight(location[1]);
                    this.actionHandler.updateIconHeight(this.layoutState.defaultHeight, this.layoutState.getHeight(), this.isInCircleMode, this.layoutState.getEffectiveHeight());
                    this.switchActiveIcon(this.floatIcon.isLeftSide());
                }
            }

            return this.layoutState.defaultHeight;
        }
    }

    @Override
    public boolean isReady() {
        return this.mainUiShown;
    }

    /**
     * Synchronized, and guarded by notificationCreated, so the notification is built at most once
     * per service instance even if callers race.
     */
    public synchronized void refreshNotification() {
        if (!this.notificationCreated) {
            this.notificationCreated = true;
            this.notificationTime = System.currentTimeMillis();
            String title = ResourceUtil.getString(R.string.hide_setting) + " (" + (AppHideConfig.getModeHideOption() == 0 ? ResourceUtil.getString(R.string.auto) + ", " + ResourceUtil.getString(R.string.current_window) : ResourceUtil.getString(R.string.manual)) + ")";
            NotificationCompat.Builder builder = (new NotificationCompat.Builder(this, "1769237665")).setContentTitle(title)
                    .setContentText(ResourceUtil.getString(R.string.action_click) + StoragePaths.separator + ResourceUtil.getString(R.string.action_set))
                    .setOngoing(true).setSmallIcon(R.drawable.foo_icon);
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            NotifyConfig.load(false);
            // Up to 4 configured items use the one-row layout, which has a text label and 4 icon
            // slots. More items use the two-row layout with 10 slots. For example, 6 items give
            // the two-row layout with request codes 0 to 9.
            boolean needEmpty = NotifyConfig.items.size() <= 4;
            this.notificationViews = new RemoteViews(this.getPackageName(), needEmpty ? R.layout.fv_custom_notification : R.layout.fv_custom_notification_2row);
            if (needEmpty) {
                this.notificationViews.setTextColor(R.id.tv_empty_text, NotificationUtils.getStyle().textColor);
                this.notificationViews.setTextViewText(R.id.tv_empty_text, title);
            }

            FooIntent iconSettingIntent = new FooIntent("com.galnono.android.intent.ICON_SETTING");
            // 134217728 is FLAG_UPDATE_CURRENT. From API 31 a mutability flag is required, so
            // FLAG_IMMUTABLE (33554432) is added there.
            int flags = 134217728;
            if (AndroidVersion.getSdkVersion() >= 31) {
                flags |= 33554432;
            }

            PendingIntent iconSettingPendingIntent = PendingIntent.getBroadcast(this, 0, iconSettingIntent, flags);
            NotificationUtils.setClickAction(this.notificationViews, R.id.iv_icon_1, iconSettingPendingIntent, true);
            if (needEmpty) {
                NotificationUtils.setClickAction(this.notificationViews, R.id.tv_empty_text, iconSettingPendingIntent, true);
            }

            this.notificationViews.setOnClickPendingIntent(R.id.v_fv_notification, iconSettingPendingIntent);
            FooIntent customNotificationIntent = new FooIntent("com.galnono.android.intent.CUSTOM_NOTIFICATION");
            // Request code 0 is shared with the icon setting intent, but the actions differ, so
            // the two PendingIntents stay distinct.
            PendingIntent customNotificationPendingIntent = PendingIntent.getBroadcast(this, 0, customNotificationIntent, flags);
            NotificationUtils.setClickAction(this.notificationViews, R.id.iv_setting, customNotificationPendingIntent, true);
            List<Integer> iconIds = new ArrayList<>();
            iconIds.add(R.id.iv_icon_3);
            iconIds.add(R.id.iv_icon_4);
            iconIds.add(R.id.iv_icon_5);
            iconIds.add(R.id.iv_icon_6);
            if (!needEmpty) {
                iconIds.add(R.id.iv_icon_7);
                iconIds.add(R.id.iv_icon_8);
                iconIds.add(R.id.iv_icon_9);
                iconIds.add(R.id.iv_icon_10);
                iconIds.add(R.id.iv_icon_11);
                iconIds.add(R.id.iv_icon_12);
            }

            for (int i = 0; i < iconIds.size(); ++i) {
                FooIntent customActionIntent = new FooIntent("com.galnono.android.intent.ICON_CUSTOM_ACTION");
                customActionIntent.putExtra("index", i);
                // The slot index is the request code. Extras are not part of PendingIntent
                // identity, so a shared code would let FLAG_UPDATE_CURRENT overwrite every slot's
                // index with the last one.
                PendingIntent customActionPendingIntent = PendingIntent.getBroadcast(this, i, customActionIntent, flags);
                NotificationUtils.setClickAction(this.notificationViews, iconIds.get(i), customActionPendingIntent, true);
            }

            this.updateNotificationIcons(false);
            this.updateNotificationRows(false);

            // Tapping the notification body does the same as the icon setting button.
            builder.setContentIntent(iconSettingPendingIntent);
            builder.setCustomContentView(this.notificationViews);
            if (Build.VERSION.SDK_INT >= 24) {
                builder.setCustomBigContentView(this.notificationViews);
            }

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id string and the notification id are the same number, so later notify
            // calls replace this notification.
            NotificationWrapper.setupChannel(notificationManager, 1769237665, null, builder);
            if (AndroidVersion.getSdkVersion() >= 16) {
                // -1 is PRIORITY_LOW.
                builder.setPriority(-1);
                this.notification = builder.build();
            } else {
                this.notification = builder.getNotification();
            }

            try {
                FooAccessibilityService.getInstance();
                // While a screen recording is running, the notification is only posted and the
                // service is not promoted. foregroundStarted records which of the two happened.
                if (ScreenRecorderManager.getInstance().isAnyRecording()) {
                    LogUtil.logError("BBB", "!!! normal hideIcon Notification");
                    notificationManager.notify(1769237665, this.notification);
                    this.foregroundStarted = false;
                } else {
                    LogUtil.logError("BBB", "start forground");
                    if (Build.VERSION.SDK_INT >= 29) {
                        // The foreground service type argument only exists from API 29.
                        this.startForeground(1769237665, this.notification, 1);
                    } else {
                        this.startForeground(1769237665, this.notification);
                    }

                    this.foregroundStarted = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void showMessage(int messageId) {
        this.actionHandler.showMessage(messageId);
    }

    /**
     * Precedence: a successful open with no error shows the result. Otherwise a non-empty error
     * shows error code 12. Otherwise the stored image is reopened, but only when the main UI is
     * shown or the key is the OCR result key. The callback runs in every case.
     */
    public void handleCaptureResult(boolean openResult, String error, boolean fromUser, Runnable callback) {
        FooAccessibilityService.getInstance();
        if (openResult && error == null) {
            this.actionHandler.openResult(null);
        } else if (!AndroidUtils.isEmpty(error)) {
            this.showError(0, 12);
        } else if ((this.mainUiShown || "ocrResultImgKey".equals(this.currentImageKey)) && !AndroidUtils.isEmpty(this.currentImageKey)) {
            int panelId = this.mainPanel.getPanelId();
            this.actionHandler.showImage(this.currentImageKey, panelId);
        }

        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Window changes must happen on the main thread, so calls from other threads re-post
     * themselves there.
     */
    public void hideAppContainer() {
        if (!AndroidUtils.isMainThread()) {
            FooApp.mainHandler.post(() -> this.hideAppContainer());
            return;
        }

        if (this.isCircleShown()) {
            this.appContainer.dismiss(this.appWindowManager);
        }
    }

    public void startClipboardMonitor() {
        if (AppSettings2.getInstance().getBooleanPref("clip_monitor_enable", false)) {
            // The preference is switched off when monitoring is unavailable, so later calls return
            // early without checking again.
            if (!ClipboardMonitor.isAvailable()) {
                AppSettings2.getInstance().setBooleanPref("clip_monitor_enable", false);
                return;
            }

            FooApp.mainHandler.post(() -> {
                Intent intent = new Intent(FooApp.context, ClipboardMonitorActivity.class);
                // 335544320 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP. NEW_TASK is
                // needed when starting an activity from a service context.
                intent.addFlags(335544320);
                intent.putExtra("start_activity_request", 30);
                ShadowActivity.launch(intent, false);
            });
        }
    }

    /**
     * Action 0 means no action name prefix. The main UI is hidden only when the dialog reports
     * that it was shown.
     */
    public void showError(int action, int errorCode) {
        if (ErrorDialog.show(FooApp.context, action != 0 ? ErrorText.getActionName(action) + " : " + ErrorText.getErrorMessage(errorCode) : " " + ErrorText.getErrorMessage(errorCode)) && this.mainUiShown) {
            this.actionHandler.hideMainUi(true, true);
        }
    }

    /**
     * Rebuilds every overlay for the given context, or for the service itself when the context is
     * null. Old views are removed first so none stay attached twice.
     */
    public void initWindows(Context context) {
        if (context == null) {
            context = this;
        }

        this.windowContext = context;
        boolean hadWindowManager;
        if (this.windowManager == null) {
            this.windowManager = (WindowManager) context.getSystemService("window");
            hadWindowManager = false;
        } else {
            hadWindowManager = true;
        }

        // Views added through the previous window manager are removed through that same manager,
        // before it is re-fetched below.
        if (this.backIconAdded) {
            AndroidUtils.removeViewImmediateSafe(this.windowManager, this.backIcon);
        }

        if (this.focusLayout != null) {
            AndroidUtils.removeViewImmediateSafe(this.windowManager, this.focusLayout);
        }

        if (this.leftIcon != null) {
            this.leftIcon.destroy();
        }

        if (this.rightIcon != null) {
            this.rightIcon.destroy();
        }

        if (this.appContainer != null) {
            this.appContainer.dismiss(this.appWindowManager);
            this.appContainer.release();
            this.appContainer = null;
        }

        if (this.actionPanel != null) {
            this.actionPanel.removeFrom(this.windowManager);
            this.actionPanel = null;
        }

        if (this.circleGuide != null) {
            this.circleGuide.dismiss();
            this.circleGuide = null;
        }

        // The gesture overlay is only rebuilt when gestures are enabled. Otherwise any existing
        // panel is left untouched.
        if (this.gestureEnabled) {
            if (this.gesturePanel != null && this.gesturePanelAdded) {
                AndroidUtils.removeViewImmediateSafe(this.windowManager, this.gesturePanel);
                this.gesturePanel = null;
                this.gesturePanelAdded = false;
            }

            this.gesturePanel = (GesturePanel) ThemeLayoutInflater.from(context).inflate(R.layout.floaticon_gesture_track, null);
            // -1 by -1 is MATCH_PARENT in both directions, and -2 is PixelFormat.TRANSLUCENT.
            this.gestureLayoutParams = new WindowManager.LayoutParams(-1, -1, this.layoutState.systemWindow ? AndroidUtils.getOverlayType(2010) : AndroidUtils.getOverlayType(2003), 66328, -2);
            // 51 is Gravity.TOP | Gravity.LEFT, so x and y are offsets from the top-left corner.
            // The same applies to the other overlays here.
            this.gestureLayoutParams.gravity = 51;
            this.gestureResultPanel = (ImageView) this.gesturePanel.findViewById(R.id.gesture_result_panel);
            this.gestureResultContainer = this.gesturePanel.findViewById(R.id.gesture_result_container);
            this.gestureResultIcon = (CircleImageView) this.gesturePanel.findViewById(R.id.gesture_result_icon);
            this.gestureResultTitle = (TextView) this.gesturePanel.findViewById(R.id.gesture_result_title);
        }

        if (this.actionMenu != null) {
            this.actionMenu.dismiss();
            this.actionMenu = null;
        }

        // The window manager is fetched again from the new context
        if (hadWindowManager) {
            this.windowManager = (WindowManager) context.getSystemService("window");
        }

        BasePanel.init(context);
        this.actionMenu = new AiButton(context);
        this.leftIcon = (FloatIconView) ThemeLayoutInflater.from(context).inflate(R.layout.float_icon_view, null);
        // The last argument tells the two icons apart: 0 for the left icon, 1 for the right icon.
        // Both share layoutState.
        this.leftIcon.init(context, this, this.layoutState, 0);
        FloatIconView.IconImageStyle style = FloatIconView.IconImageStyle.DEF;
        this.leftIcon.setIconImageStyle(style);
        this.leftIcon.setOnTouchListener(this.touchListener);
        this.leftIcon.setIconActiveListener(this.iconActiveListener);
        this.rightIcon = (FloatIconView) ThemeLayoutInflater.from(context).inflate(R.layout.float_icon_view, null);
        this.rightIcon.init(context, this, this.layoutState, 1);
        this.rightIcon.setIconImageStyle(style);
        this.rightIcon.setOnTouchListener(this.touchListener);
        this.rightIcon.setIconActiveListener(this.iconActiveListener);
        this.backIcon = new CircleImageView(context);
        this.backIcon.setImageDrawable(ResourceUtil.getDrawable(R.drawable.foo_back));
        this.backIcon.setThemeDrawable(true, ThemeUtils.getThemeDrawable(R.drawable.foo_back));
        this.backIcon.setEnableThemeBitmapBg(true);
        this.backIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The back icon is a 24 dp square. It is only created here and added elsewhere, tracked by
        // backIconAdded.
        this.backIconLayoutParams = new WindowManager.LayoutParams(ViewDimens.dipToPx(this, 24), ViewDimens.dipToPx(this, 24), AndroidUtils.getOverlayType(2003), 65800, -2);
        this.backIconLayoutParams.gravity = 51;
        this.focusView = new ImageView(context);
        this.focusView.setImageResource(R.drawable.circle_focus);
        this.focusLayout = new FrameLayout(context);
        this.focusLayout.addView(this.focusView, new WindowManager.LayoutParams(this.focusSize, this.focusSize));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(this.focusSize, this.focusSize, AndroidUtils.getOverlayType(2003), 66312, -2);
        this.focusLayoutParams = params;
        params.gravity = 51;
        AndroidUtils.addView(this.windowManager, this.focusLayout, params);
        // INVISIBLE rather than GONE, so the marker keeps its size while it is hidden.
        this.focusView.setVisibility(4);
        this.extraPanel = null;
        this.createExtraPanel();
    }

    public boolean isCircleShown() {
        return this.appContainer != null && this.appContainer.isShown();
    }

    /**
     * Shared position and size state for both float icons. defaultHeight and statusBarHeight start
     * at the status bar height.
     */
    public class FloatIconState {
        public int iconX;
        public int iconY;
        public int iconWidth;
        public int iconHeight;
        public int screenWidth;
        public int screenHeight;
        private int height;
        public boolean useDefaultHeight;
        public boolean landscape;
        public int lastX;
        public int lastY;
        public boolean systemWindow;
        public int orientation;
        public int defaultHeight = DisplayUtil.getStatusBarHeight(FooApp.context);
        public boolean moving = false;
        public float positionRatio = 0.5F;
        public int offset = 0;
        public int statusBarHeight = DisplayUtil.getStatusBarHeight(FooApp.context);
        public int touchX = 0;
        public int touchY = 0;
        public boolean visible = true;
        public boolean enabled = true;

        static int heightOf(FloatIconState state) {
            return state.height;
        }

        // A measured height above 10 wins, else the default height if enabled
        public int getEffectiveHeight() {
            // Example: height 5 with useDefaultHeight set and defaultHeight 63 gives 63. The same
            // height without the flag gives 0.
            if (this.height > 10) {
                return this.height;
            }
            if (this.useDefaultHeight) {
                return this.defaultHeight;
            }
            return 0;
        }

        public int getHeight() {
            return this.height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

    public class ActionCallback extends GalnoNoServiceCallback.GalnoNoServiceCallbackStub {
        private int listenerMode = 1;
        long checkStartTime = 0L;
        /**
         * While capturing, this re-checks every 600 ms on the background handler until 60 s after
         * checkStartTime, then stops rescheduling.
         */
        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    GalnoNoService service = GalnoNoService.this;
                    if (service.isCapturing) {
                        if ((GalnoNoService.getAppContainer(service) == null || !GalnoNoService.getAppContainer(GalnoNoService.this).isShown())
                                && (GalnoNoService.getActionPanel(GalnoNoService.this) == null
                                || !GalnoNoService.getActionPanel(GalnoNoService.this).isOverlayVisible()
                                && !GalnoNoService.getActionPanel(GalnoNoService.this).isDialogShowing())) {
                            FooAccessibilityService.getInstance();
                            int height = GalnoNoService.this.layoutState == null ? DisplayUtil.getStatusBarHeight(FooApp.context) : GalnoNoService.this.layoutState.defaultHeight;
                            int screenHeight = GalnoNoService.this.layoutState == null ? ViewDimens.dpToPx(500) : GalnoNoService.this.layoutState.screenHeight;
                            throw null;
                        }

                        if (System.currentTimeMillis() - ActionCallback.this.checkStartTime < 60000L) {
                            FooApp.backgroundHandler.postDelayed(this, 600L);
                            return;
                        }
                    }
                } catch (Exception e) {
                }

            }
        };
        boolean hidden = false;
        int count = 0;
        Rect bounds = new Rect();
        ArrayList itemList = new ArrayList<>();
        ArrayList extraList = new ArrayList<>();
    }
}
