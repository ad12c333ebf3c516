package com.galnono.android.galnono.fvprocess;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.accessibility.AccessServiceManager;
import callback.DataCallback;
import callback.ReceiverCallback;
import callback.StatusCallback;
import app.capture.CircleOverlayView;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.RectText;
import com.galnono.android.StoragePaths;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.IconPositionDialog;
import com.galnono.android.galnono.screencapture.MultiCapturePanel;
import com.galnono.android.galnono.screencapture.ScreenShotter;
import com.galnono.android.gesture.GesturePanel;
import app.config.GestureConfig;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import menu.MenuController;
import app.overlay.WindowOverlayView;
import util.AndroidVersion;
import app.util2.AppCache;
import app.util2.DisplayUtil;
import app.util2.LogUtil;
import util.PathUtils;
import util.PermissionUtil;
import util.TextUtil;

/**
 * Foreground service that owns the floating icon, the circle-select overlay, the quick app panel
 * and keyboard tracking. Most runnables below read and write its fields, so they are meant to run
 * on the app's main handler.
 */
public class GalnoNoService extends LocalSocketService {
    PendingIntent notificationPendingIntent = null;
    String lastInputMethod = null;
    int appPanelMode = 0;
    int iconState = 0;
    ArrayList gesturePoints = new ArrayList<>();
    private boolean serviceStarted = false;
    private long lastClickTime = 0L;
    Runnable hideRunnable;
    Runnable showRunnable;
    Runnable checkRunnable;
    private boolean circleMode;
    private boolean fullScreen;
    private Runnable updateRunnable;
    private boolean inputShown;
    private boolean expanded;
    boolean gestureDetected;
    private boolean guideShown;
    private Runnable dragEndRunnable;
    int appState;
    DataCallback dataListener;
    public boolean adbConnected;
    AtomicInteger adbRequestId;
    Consumer resultConsumer;
    boolean adbReady;
    Runnable pendingTask;

    /**
     * Geometry of the floating icon and the screen it sits on. The status bar height is private
     * and is read either raw or with a fallback.
     */
    public class FloatIconState {
        public int left;
        public int top;
        public int width;
        public int height;
        public int screenWidth;
        public int screenHeight;
        private int statusBarHeight;
        public boolean statusBarShown;
        public boolean navigationBarShown;
        public int navigationBarHeight;
        public int rotation;
        public boolean fullScreen;
        public int touchX;
        /**
         * Both defaults are read once, when the service creates this state object, so later
         * changes to the status bar height do not reach them.
         */
        public int defaultHeight = DisplayUtil.getStatusBarHeight(FooApp.context);
        public boolean isAnimating = false;
        public float alpha = 0.5F;
        public int mode = 0;
        public int defaultSize = DisplayUtil.getStatusBarHeight(FooApp.context);
        public int lastX = 0;
        public int lastY = 0;
        public boolean visible = true;
        public boolean enabled = true;

        /**
         * Returns the raw stored height, with no fallback to defaultHeight.
         */
        static int accessStatusBarHeight(FloatIconState state) {
            return state.statusBarHeight;
        }

        // A stored height of 10 or less counts as unset and falls back to the default
        // when the status bar is shown.
        public int getEffectiveStatusBarHeight() {
            int height = statusBarHeight;
            // For example, a stored 24 is returned as is. A stored 8 gives defaultHeight while the
            // bar is shown and 0 while it is hidden.
            if (height > 10) {
                return height;
            }
            if (statusBarShown) {
                return defaultHeight;
            }
            return 0;
        }

        /**
         * Raw value, which may be 10 or less. Callers that need the fallback use
         * getEffectiveStatusBarHeight.
         */
        public int getStatusBarHeight() {
            return statusBarHeight;
        }

        public void setStatusBarHeight(int height) {
            statusBarHeight = height;
        }
    }
    public static boolean debugEnabled;
    public static boolean verboseEnabled;
    private static int sScreenWidth;
    private static int sScreenHeight;
    private static int sIconSize;
    private static int sIconMargin;
    private static int sEdgeWidth;
    private static int TOUCH_SLOP;
    private static int sLastX;
    private static int sLastY;
    private static int sDockOffset;
    private static int sDefaultOffset;
    private WindowManager windowManager;
    private WindowManager overlayWindowManager;
    GestureConfig.GestureItem pendingGestureItem;
    private int lastTouchX;
    private int lastTouchY;
    private int touchDownX;
    private CircleOverlayView circleOverlay;
    private int touchDownY;
    private FrameLayout circleFrame;
    private ImageView iconImage;
    public WindowManager.LayoutParams dockLayoutParams;
    private RemoteViews notificationViews;
    private Notification notification;
    private IconPositionDialog mainUi;
    public WindowOverlayView actionManager;
    private Runnable longPressCheckRunnable;
    private View floatView;
    private WindowManager.LayoutParams floatLayoutParams;
    private View panelView;
    private WindowManager.LayoutParams panelLayoutParams;
    FloatIconView floatIcon;
    private ContentObserver settingsObserver;
    private Context appContext;
    GesturePanel gesturePanel;
    ImageView backgroundImage;
    View gesturePanelContainer;
    CircleImageView circleImage;
    TextView tipText;
    String tipMessage;
    WindowManager.LayoutParams tipLayoutParams;
    private FloatIconView backupFloatIcon;
    private FloatIconView rightIcon;
    private CircleImageView avatarView;
    private WindowManager.LayoutParams iconLayoutParams;
    /**
     * Created when the service instance is constructed, so it exists before any runnable below
     * reads it.
     */
    public FloatIconState layoutState = new FloatIconState();
    private int currentIconId = -1;
    boolean gestureEnabled = false;
    boolean fromDock = false;
    int dockEdge = 0;
    boolean panelVisible = false;
    private boolean animating = false;
    private int dragCount = 0;
    private long downTime = 0L;
    private long lastEventTime = 0L;
    Handler handler = null;
    protected boolean longPressed = false;
    protected boolean longPressPending = false;
    private int iconPadding = 0;
    private boolean dragging = false;
    private boolean circleShown = false;
    private int iconTransparency = 12;
    private boolean touchLocked = false;
    private boolean longPressStarted = false;
    private boolean moved = false;
    private boolean doubleTapped = false;
    private int lastAction = 0;
    /**
     * Built during field initialisation, so it gets this before the constructor body and onCreate
     * run. Fields declared after this line are still at their defaults at that point.
     */
    public final FVMainServiceWrapper actionHandler = new FVMainServiceWrapper(this);
    FooDaemonReceiver daemonReceiver = null;
    private ArrayList itemList = null;
    private String currentPackage = null;
    public String currentActivityPackage = null;
    public String currentActivity = null;
    public boolean fullscreenMode = false;
    protected boolean captureRequested = false;
    public boolean keepIconOnKeyboard = false;
    public boolean isCapturing = false;
    private ScreenShotter screenCapture = null;
    private MultiCapturePanel capturePanel = null;
    private int lastEdge = 0;
    public boolean isInCircleMode = false;
    private boolean floatVisible = false;
    protected ActionCallback eventListener = new ActionCallback();
    /**
     * Only media mount and unmount actions are handled; any other action is ignored. Both handled
     * actions reset the path caches before refreshing them.
     */
    ReceiverCallback mediaReceiver = new ReceiverCallback() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
                PathUtils.reset();
                PathUtils.refresh();
                // A mount event that still finds storage reported as unmounted triggers a full
                // path re-initialisation.
                if (StoragePaths.isStorageUnmounted()) {
                    StoragePaths.initPaths(FooApp.context, false, FooApp.pathMode, true);
                    return;
                }
            } else if (action.equals("android.intent.action.MEDIA_UNMOUNTED")) {
                PathUtils.reset();
                PathUtils.refresh();
            }
        }
    };
    /**
     * Any Throwable is swallowed, including one from a null floatIcon, so this runnable never
     * throws to whoever runs it.
     */
    Runnable updateIconRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                GalnoNoService service = GalnoNoService.this;
                GalnoNoService.updateIconSide(service, service.floatIcon.isLeftSide());
            } catch (Throwable ignored) {}
        }
    };
    /**
     * The dock and side icons are null-checked separately, so either one may be absent and the
     * other still resets to the default style.
     */
    private Runnable iconResetRunnable = new Runnable() {
        @Override
        public void run() {
            if (GalnoNoService.getDockIconView(GalnoNoService.this) != null) {
                GalnoNoService.getDockIconView(GalnoNoService.this).setIconImageStyle(FloatIconView.ImageStyle.DEF);
                GalnoNoService.getDockIconView(GalnoNoService.this).invalidate();
            }
            if (GalnoNoService.getSideIconView(GalnoNoService.this) != null) {
                GalnoNoService.getSideIconView(GalnoNoService.this).setIconImageStyle(FloatIconView.ImageStyle.DEF);
                GalnoNoService.getSideIconView(GalnoNoService.this).invalidate();
            }
        }
    };
    private boolean ignoreTouch = false;
    Runnable showGestureRunnable = new Runnable() {
        @Override
        public void run() {
            // The started flag is set before startGesture, so that code already sees the gesture
            // as started.
            GalnoNoService.setGestureStarted(GalnoNoService.this, true);
            GalnoNoService service = GalnoNoService.this;
            GalnoNoService.startGesture(service, GalnoNoService.getGestureMode(service));
        }
    };
    Runnable finishCaptureRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService.this.finishCapture(false, null, false, null);
        }
    };
    private CircleAppContainer appContainer = null;
    private AppCache.AppItem selectedApp = null;
    private String selectedAction = null;
    private int selectedWidgetId = -1;
    private String selectedShortcut = null;
    private boolean openInNewWindow = false;
    private String linkExtra = null;
    private String linkLabel = null;
    private String linkTarget = null;
    private int selectedPanelIndex = 0;
    String selectedActionName = null;
    private int loadRetryCount = 0;
    /**
     * Parameter a is the loaded key and b is what a retry passes back to refresh. Preloading runs
     * on the calling thread and all panel work is posted to FooApp.handler.
     */
    private DataCallback appLoadCallback = new DataCallback() {
        @Override
        public void onData(Object b, Object a) {
            GalnoNoService service1 = GalnoNoService.this;
            // Skips loading when the circle was triggered without a long press and the container
            // is not picking, because the panel would be dismissed anyway.
            if (!service1.longPressed && GalnoNoService.isCircleTriggered(service1) && !GalnoNoService.getAppContainer(GalnoNoService.this).isPickingMode()) {
                return;
            }
            try {
                GalnoNoService.getAppContainer(GalnoNoService.this);
                CircleAppContainer.preloadApp((String) a);
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            FooApp.handler.post(new Runnable() {
                @Override
                public void run() {
                    GalnoNoService service2 = GalnoNoService.this;
                    // The same condition is checked again on the handler thread, because it can
                    // change between the load and the post. If it holds by then, the panel is
                    // dismissed instead of shown.
                    if (!service2.longPressed && GalnoNoService.isCircleTriggered(service2) && !GalnoNoService.getAppContainer(GalnoNoService.this).isPickingMode()) {
                        GalnoNoService.getAppContainer(GalnoNoService.this).dismiss(GalnoNoService.getOverlayWindowManager(GalnoNoService.this));
                        return;
                    }
                    if (TextUtil.isBlank((String) a)) {
                        // Retry a few times while the app data is not ready yet.
                        if (GalnoNoService.getLoadRetryCount(GalnoNoService.this) < 3) {
                            // A refresh is scheduled 50 ms later only while the count is below 3.
                            // Counts 0, 1 and 2 give three retries, and a fourth blank result
                            // schedules nothing.
                            FooApp.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    GalnoNoService.getAppContainer(GalnoNoService.this).refresh((String) b);
                                }
                            }, 50L);
                        }
                        // The count keeps growing after retries stop. Only the next non-blank
                        // result resets it.
                        GalnoNoService service3 = GalnoNoService.this;
                        GalnoNoService.setLoadRetryCount(service3, GalnoNoService.getLoadRetryCount(service3) + 1);
                        return;
                    }
                    // A non-blank result clears the count, so the next blank result gets three
                    // fresh retries.
                    GalnoNoService.setLoadRetryCount(GalnoNoService.this, 0);
                    // Each callback only records a pending action code and its arguments. Only
                    // onGestureApp with runNow acts at once and dismisses the panel.
                    GalnoNoService.getAppContainer(GalnoNoService.this).setQuickAppSelectedListener(new CircleAppContainer.QuickAppListener() {
                        @Override
                        public void onGestureApp(GestureConfig.GestureItem item, boolean runNow) {
                            if (runNow) {
                                GalnoNoService.this.performAction(item.id, item, null, null);
                                GalnoNoService.getAppContainer(GalnoNoService.this).dismiss(GalnoNoService.getOverlayWindowManager(GalnoNoService.this));
                                return;
                            }
                            GalnoNoService.setPendingAction(GalnoNoService.this, 42);
                            GalnoNoService.this.pendingGestureItem = item;
                        }

                        @Override
                        public void onFolderOpen(String target) {
                            GalnoNoService.setPendingAction(GalnoNoService.this, 31);
                            GalnoNoService.setLinkTarget(GalnoNoService.this, target);
                        }

                        @Override
                        public void onWidgetSelect(int widgetId) {
                            GalnoNoService.setPendingAction(GalnoNoService.this, 38);
                            GalnoNoService.setSelectedWidget(GalnoNoService.this, widgetId);
                        }

                        @Override
                        public void onActionSelect(int actionId, String name) {
                            GalnoNoService.setPendingAction(GalnoNoService.this, 35);
                            GalnoNoService.setSelectedActionId(GalnoNoService.this, actionId);
                            GalnoNoService.this.selectedActionName = name;
                        }

                        @Override
                        public void onSettings() {
                            GalnoNoService.setPendingAction(GalnoNoService.this, 40);
                            // Clearing the action id to -1 and the name to null keeps a selection
                            // from an earlier onActionSelect from carrying over.
                            GalnoNoService.setSelectedActionId(GalnoNoService.this, -1);
                            GalnoNoService.this.selectedActionName = null;
                        }

                        @Override
                        public void onAppSelect(AppCache.AppItem app, boolean newWindow) {
                            GalnoNoService.setPendingAction(GalnoNoService.this, 16);
                            GalnoNoService.setSelectedApp(GalnoNoService.this, app);
                            // The rank badge is set only for a rank above 0. For a rank of 0 or
                            // below, any earlier badge is left as it was.
                            if (CircleAppContainer.getAppRank(GalnoNoService.getSelectedApp(GalnoNoService.this)) > 0) {
                                GalnoNoService.setAppBadge(GalnoNoService.this,
                                        "" + CircleAppContainer.getAppRank(GalnoNoService.getSelectedApp(GalnoNoService.this)));
                            }
                            GalnoNoService.setOpenInNewWindow(GalnoNoService.this, newWindow);
                        }

                        @Override
                        public void onDeselect() {
                            GalnoNoService.setPendingAction(GalnoNoService.this, 44);
                            // Deselect, no-access, pin and keyboard all clear the selected app
                            // together with setting their code.
                            GalnoNoService.setSelectedApp(GalnoNoService.this, null);
                        }

                        @Override
                        public void onPosition() {
                            GalnoNoService.setPendingAction(GalnoNoService.this, 21);
                        }

                        @Override
                        public void onHide() {
                            GalnoNoService.setPendingAction(GalnoNoService.this, 37);
                        }

                        @Override
                        public void onFloatToggle() {
                            GalnoNoService.setPendingAction(GalnoNoService.this, 36);
                            GalnoNoService.setSelectedActionId(GalnoNoService.this, -1);
                            GalnoNoService.this.selectedActionName = null;
                        }

                        @Override
                        public AppCache.AppItem getCurrentApp() {
                            return GalnoNoService.getSelectedApp(GalnoNoService.this);
                        }

                        @Override
                        public void onRecommend() {
                            GalnoNoService.setPendingAction(GalnoNoService.this, 39);
                            GalnoNoService.setSelectedActionId(GalnoNoService.this, -1);
                            GalnoNoService.this.selectedActionName = null;
                        }

                        @Override
                        public void onNoAccess() {
                            GalnoNoService.setPendingAction(GalnoNoService.this, 0);
                            GalnoNoService.setSelectedApp(GalnoNoService.this, null);
                        }

                        @Override
                        public void onPin() {
                            GalnoNoService.setPendingAction(GalnoNoService.this, 23);
                            GalnoNoService.setSelectedApp(GalnoNoService.this, null);
                        }

                        @Override
                        public void onLinkSelect(String target, String extra, String label) {
                            GalnoNoService.setPendingAction(GalnoNoService.this, 32);
                            GalnoNoService.setLinkTarget(GalnoNoService.this, target);
                            GalnoNoService.setLinkExtra(GalnoNoService.this, extra);
                            GalnoNoService.setLinkLabel(GalnoNoService.this, label);
                        }

                        @Override
                        public void onKeyboard() {
                            GalnoNoService.setPendingAction(GalnoNoService.this, 29);
                            GalnoNoService.setSelectedApp(GalnoNoService.this, null);
                        }

                        @Override
                        public void onShortcut(String shortcut) {
                            GalnoNoService.setPendingAction(GalnoNoService.this, 33);
                            GalnoNoService.setSelectedShortcut(GalnoNoService.this, shortcut);
                        }
                    });
                    // The usage event is scheduled only when the panel is not already showing, so
                    // re-showing an open panel does not record it again.
                    if (!GalnoNoService.getAppContainer(GalnoNoService.this).isShown()) {
                        UsageStatManager.scheduleEvent(49);
                    }
                    // On API 29 and above, floating windows are dismissed before the panel is
                    // shown. The circle select path below does the same.
                    if (AndroidVersion.getSdkVersion() >= 29) {
                        GalnoNoService.this.dismissFloatingWindows();
                    }
                    CircleAppContainer container1 = GalnoNoService.getAppContainer(GalnoNoService.this);
                    WindowManager manager = GalnoNoService.getOverlayWindowManager(GalnoNoService.this);
                    boolean leftSide = GalnoNoService.this.floatIcon.isLeftSide();
                    GalnoNoService service3 = GalnoNoService.this;
                    container1.showPanel(manager, leftSide, service3.appPanelMode, GalnoNoService.isCircleTriggered(service3));
                    // The icon is restored only when the float icon config is enabled and the icon
                    // view exists.
                    if (GalnoNoService.getFloatIconConfig(GalnoNoService.this).isEnabled()) {
                        FloatIconView icon = GalnoNoService.this.floatIcon;
                        if (icon != null) {
                            icon.restoreIcon();
                        }
                    }
                }
            });
        }
    };
    protected Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService service = GalnoNoService.this;
            // longPressed is set first, so touch code that reads it already treats this press as
            // long. The load callback's dismiss check also reads it.
            service.longPressed = true;
            GalnoNoService.setLongPressCount(service, GalnoNoService.getLongPressCount(service) + 1);
            GalnoNoService.this.gesturePoints.clear();
            GalnoNoService service1 = GalnoNoService.this;
            if (service1.gestureEnabled) {
                GesturePanel panel = service1.gesturePanel;
                if (panel != null) {
                    panel.clear(false);
                    // Visibility 8 is View.GONE. Any gesture drawn before the long press fired is
                    // cleared and hidden.
                    GalnoNoService.this.gesturePanelContainer.setVisibility(8);
                }
            }
            UsageStatManager.scheduleEvent(35);
            // When gesture item 8 is mapped to action 34, the quick action path is taken instead
            // of the general gesture action.
            GestureConfig.GestureItem item = GestureConfig.findItem(8);
            if (item != null && item.action == 34) {
                GalnoNoService.performQuickAction(GalnoNoService.this, 21, true);
            } else {
                GalnoNoService.this.performGestureAction(8);
            }
            WindowOverlayView overlay = GalnoNoService.this.actionManager;
        }
    };
    /**
     * The long press fires 100 ms after this runs. Cancelling it needs both this runnable and
     * longPressRunnable removed from the handler. The handler field starts null and must be set
     * before this is posted.
     */
    protected Runnable delayedLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService service = GalnoNoService.this;
            service.longPressPending = true;
            service.handler.postDelayed(service.longPressRunnable, 100L);
        }
    };
    Point pendingPosition = null;
    /**
     * Hides the circle overlay and its guide, then moves the icon to pendingPosition when one is
     * set. pendingPosition is not cleared here.
     */
    Runnable circleHideRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService.setCircleSelecting(GalnoNoService.this, false);
            WindowOverlayView overlay = GalnoNoService.this.actionManager;
            GalnoNoService.getCircleOverlay(GalnoNoService.this).hide(true);
            if (GalnoNoService.isGuideMode(GalnoNoService.this)) {
                GalnoNoService.getCircleGuide(GalnoNoService.this).showGuide(false);
            }
            GalnoNoService service = GalnoNoService.this;
            Point point = service.pendingPosition;
            if (point != null) {
                GalnoNoService.moveIconTo(service, point);
            }
        }
    };
    private boolean circleSelecting = false;
    private long circleStartTime = 0L;
    /**
     * Opens the circle selection overlay. Gesture state is cleared and selecting is switched off
     * before the overlay is shown, so a stroke in progress cannot run alongside it.
     */
    Runnable circleSelectRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService.this.gesturePoints.clear();
            GalnoNoService service1 = GalnoNoService.this;
            if (service1.gestureEnabled) {
                GesturePanel panel = service1.gesturePanel;
                if (panel != null) {
                    panel.clear(false);
                    GalnoNoService.this.gesturePanelContainer.setVisibility(8);
                }
            }
            GalnoNoService.setCircleSelecting(GalnoNoService.this, false);
            WindowOverlayView overlay = GalnoNoService.this.actionManager;
            boolean moveIcon = true;
            if (GalnoNoService.getFloatIconConfig(GalnoNoService.this).isEnabled()) {
                FloatIconView icon = GalnoNoService.this.floatIcon;
                if (icon != null) {
                    icon.restoreIcon();
                }
            }
            GalnoNoService.this.actionHandler.prepare();
            CircleOverlayView.SelectListener listener = GalnoNoService.this.circleSelectListener;
            // Counts how often the overlay was shown, to decide on the hint flag passed to show.
            int selectCount = AppSettings2.getInstance().getInt("circle_select_count", 0);
            if (AndroidVersion.getSdkVersion() >= 29) {
                GalnoNoService.this.dismissFloatingWindows();
            }
            CircleOverlayView circleView = GalnoNoService.getCircleOverlay(GalnoNoService.this);
            FloatIconState state = GalnoNoService.this.layoutState;
            // The hint flag is true only for counts 4 and 5. Counts 0 to 3, and 6 or more, show no
            // hint.
            circleView.show(state.defaultHeight, state.getStatusBarHeight(), GalnoNoService.this.layoutState.fullScreen, listener, selectCount >= 4 && selectCount < 6);
            // The count stops at 6 and is not advanced in guide mode, so guide sessions do not use
            // up the hint showings.
            if (selectCount < 6 && !GalnoNoService.isGuideMode(GalnoNoService.this)) {
                AppSettings2.getInstance().setInt("circle_select_count", selectCount + 1);
            }
            if (GalnoNoService.isGuideMode(GalnoNoService.this)) {
                GalnoNoService.getCircleGuide(GalnoNoService.this).showGuide(GalnoNoService.getCircleOverlay(GalnoNoService.this).isShowing());
            }
            int accessibilityOff;
            if (!AccessServiceManager.isEnabled(FooApp.context) && !AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                accessibilityOff = 0;
            } else {
                accessibilityOff = 1;
            }
            // The value is 1 when the service is already enabled, when the accessibility_disabled
            // setting is set, or when tryEnable just succeeded. tryEnable is attempted only when
            // neither of the first two holds and WRITE_SECURE_SETTINGS is granted.
            int accessibilityReady = accessibilityOff == 0 && PermissionUtil.hasPermission("android.permission.WRITE_SECURE_SETTINGS") && AccessServiceManager.tryEnable(true) ? 1 : accessibilityOff;
            // FooApp.restricted overrides all of the above and always reports not ready.
            GalnoNoService.getCircleOverlay(GalnoNoService.this).setAccessibilityReady(!FooApp.restricted && accessibilityReady != 0);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        int resultType = -1;
                        if (resultType == 0) {
                            GalnoNoService.setQuickMoveIcon(GalnoNoService.this, false);
                            GalnoNoService service3 = GalnoNoService.this;
                            service3.gestureDetected = false;
                            service3.refreshCircleOverlay();
                            GalnoNoService.getCircleOverlay(GalnoNoService.this)
                                    .setCenterIcon(GalnoNoService.getTextColor(),
                                    com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_text, null);
                            return;
                        }
                        if (resultType != 1 && resultType != 2) {
                            if (resultType == 3 || resultType == 4) {
                                GalnoNoService.setQuickMoveIcon(GalnoNoService.this, false);
                                GalnoNoService.this.refreshCircleOverlay();
                                GalnoNoService.getCircleOverlay(GalnoNoService.this)
                                        .setCenterIcon(GalnoNoService.getPictureColor(),
                                        com.galnono.android.galnono.fvvideoplayer.R.drawable.window_picture_1, null);
                                return;
                            }
                            if (!GalnoNoService.isWaitingForResult(GalnoNoService.this)) {
                                GalnoNoService.getCircleOverlay(GalnoNoService.this)
                                        .setCenterIcon(GalnoNoService.getScreenshotColor(),
                                        com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_screenshot_02, null);
                                return;
                            }
                        } else {
                            GalnoNoService.setQuickMoveIcon(GalnoNoService.this, false);
                            GalnoNoService.this.refreshCircleOverlay();
                            GalnoNoService.getCircleOverlay(GalnoNoService.this)
                                    .setCenterIcon(GalnoNoService.getPasteColor(),
                                    com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_paste, ((RectText) null).getText());
                            FooApp.handler.removeCallbacks(GalnoNoService.getPasteHideRunnable(GalnoNoService.this));
                            FooApp.handler.postDelayed(GalnoNoService.getPasteHideRunnable(GalnoNoService.this), 1000L);
                        }
                    } catch (Exception ignored) {}
                }
            };
            // Quick move is on by default but is always off in guide mode.
            int quickMove = AppSettings2.getInstance().getBoolean("quickMoveIcon", true) && !GalnoNoService.isGuideMode(GalnoNoService.this) ? 1 : 0;
            FloatIconState state2 = GalnoNoService.this.layoutState;
            boolean nearEdge = FloatIconView.isNearEdge(state2.touchX, state2.screenWidth, state2.width);
            GalnoNoService service2 = GalnoNoService.this;
            // Move the icon only when it sits away from the screen edge it is docked to.
            if (quickMove != 0) {
                FloatIconView icon = service2.floatIcon;
                if (icon != null && nearEdge) {
                    // moveIcon stays true only for an icon within iconEdgeMargin of its own side:
                    // x below the margin on the left, or x plus width above screenWidth minus the
                    // margin on the right. For example, with screenWidth 1080, width 100 and
                    // margin 20, a right-side icon at x 970 reaches 1070 and moves, while one at x
                    // 950 reaches 1050 and stays.
                    if (!icon.isLeftSide() || GalnoNoService.this.floatIcon.getLayoutParamsX() >= AppSettings2.iconEdgeMargin) {
                        if (!GalnoNoService.this.floatIcon.isLeftSide()) {
                            int layoutParamsX = GalnoNoService.this.floatIcon.getLayoutParamsX();
                            FloatIconState state3 = GalnoNoService.this.layoutState;
                            if (layoutParamsX + state3.width <= state3.screenWidth - AppSettings2.iconEdgeMargin) {
                                moveIcon = false;
                            }
                        } else {
                            moveIcon = false;
                        }
                    }
                } else {
                    moveIcon = false;
                }
            } else {
                moveIcon = false;
            }
            GalnoNoService.setQuickMoveIcon(service2, moveIcon);
            // While a result is awaited, a placeholder center icon is shown and the wait start is
            // recorded. The center icon update is then deferred by 1000 ms; otherwise it runs at
            // once.
            if (GalnoNoService.isWaitingForResult(GalnoNoService.this)) {
                GalnoNoService.getCircleOverlay(GalnoNoService.this).setCenterIcon(-16611119, 0, null);
                GalnoNoService.this.refreshCircleOverlay();
                GalnoNoService.setResultWaitStart(GalnoNoService.this, System.currentTimeMillis());
                FooApp.handler.postDelayed(runnable, 1000L);
                return;
            }
            runnable.run();
        }
    };
    private int circleFlags = 0;
    /**
     * One try covers both refreshes, so an exception from the dock icon also skips the side icon
     * refresh.
     */
    Runnable iconRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                GalnoNoService.getDockIconView(GalnoNoService.this).refresh();
                GalnoNoService.getSideIconView(GalnoNoService.this).refresh();
            } catch (Exception ignored) {}
        }
    };
    private ActionPanel actionPanel = null;
    private MenuController menuController = null;
    private int menuState = 0;
    private boolean menuShown = false;
    public boolean inputMethodActive = false;
    private boolean inputPending = false;
    private int inputState = 0;
    int keyboardFlags = 0;
    /**
     * Stores the detect view's current height, and stores nothing while that view is absent.
     */
    Runnable keyboardHeightRunnable = new Runnable() {
        @Override
        public void run() {
            if (GalnoNoService.getKeyboardDetectView(GalnoNoService.this) != null) {
                GalnoNoService service = GalnoNoService.this;
                GalnoNoService.setKeyboardDetectHeight(service, GalnoNoService.getKeyboardDetectView(service).getHeight());
            }
        }
    };
    /**
     * keyboardFlags is a bit mask. Both callbacks post their work to FooApp.handler, so updates
     * are applied in order on that thread. The argument must be a non-null Integer holding the
     * bits to set or clear, and the keyboard detect view must exist when the posted work runs.
     */
    public StatusCallback keyboardListener = new StatusCallback() {
        @Override
        public void onHide(Object a) {
            FooApp.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Bit 2 is also dropped on API 18 and above while the notification listener is
                    // disconnected, and bit 4 is always dropped on hide.
                    GalnoNoService.this.keyboardFlags &= ~((Integer) a).intValue();
                    if (AndroidVersion.getSdkVersion() >= 18 && !FooNotificationListenerService.isConnected()) {
                        GalnoNoService.this.keyboardFlags &= ~2;
                    }
                    InputMethodTracker.update();
                    GalnoNoService.this.keyboardFlags &= ~4;
                    LogUtil.d("EEE", "keyboard dismiss:" + String.valueOf((Object) a) + ", " + GalnoNoService.this.keyboardFlags);
                    int flags = GalnoNoService.this.keyboardFlags;
                    // The icon comes back when no bit or only bit 1 remains, or when bit 1 itself
                    // was hidden and keepIconOnKeyboard is set. For example, flags 7 hidden with 2
                    // become 5, then 1 after bit 4 is cleared, so the icon is restored.
                    if (flags == 0 || flags == 1 || ((Integer) a).intValue() == 1 && GalnoNoService.this.keepIconOnKeyboard) {
                        GalnoNoService service1 = GalnoNoService.this;
                        // Flags are reset to 0 here even when bit 1 was still set.
                        service1.keyboardFlags = 0;
                        GalnoNoService.updateIconPosition(service1, false, 0);
                        // The icon is made visible again only when the keyboard detect view is not
                        // showing.
                        if (!GalnoNoService.getKeyboardDetectView(GalnoNoService.this).isShown()) {
                            GalnoNoService.setIconVisibleForKeyboard(GalnoNoService.this, true);
                        }
                    }
                }
            });
        }

        @Override
        public void onShow(Object a) {
            FooApp.handler.post(new Runnable() {
                @Override
                public void run() {
                    GalnoNoService.this.keyboardFlags |= ((Integer) a).intValue();
                    LogUtil.d("EEE", "keyboard show:" + String.valueOf((Object) a) + ", " + GalnoNoService.this.keyboardFlags);
                    if (GalnoNoService.getKeyboardDetectView(GalnoNoService.this).isShown()) {
                        if (GalnoNoService.getKeyboardDetectView(GalnoNoService.this).isShown()) {
                            GalnoNoService service1 = GalnoNoService.this;
                            // Bit 1 alone never hides the icon, and keepIconOnKeyboard keeps it
                            // shown for any bits.
                            if (service1.keyboardFlags != 1 && !service1.keepIconOnKeyboard) {
                                GalnoNoService.setIconVisibleForKeyboard(service1, false);
                            }
                        }
                        // The tracker is updated only when no input method is marked active.
                        if (!GalnoNoService.this.inputMethodActive) {
                            InputMethodTracker.update();
                        }
                    }
                }
            });
        }
    };
}
