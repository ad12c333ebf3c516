package com.galnono.android.galnono.fvprocess;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import c0.DataCallback;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.screencapture.MultiCapturePanel;
import com.galnono.android.gesture.GesturePanel;

import app.config.GestureConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import app.util2.AndroidUtils;
import app.util2.AndroidVersion;
import app.util2.DisplayUtil;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;

/**
 * Service that owns the left and right floating icons, their shared layout state, the status-bar
 * notification views and the hide state. The many static getters and setters let other classes in
 * this package reach its private fields.
 */
public class GalnoNoService extends LocalSocketService {
    public static boolean debugEnabled;
    public static boolean bindFailedShown;
    private static int defaultOffset;
    private static int iconLongPressTime;
    private static int downSwipeShortDistance;
    private static int dragThreshold;
    private static int lastHeight;
    private static int iconSpacing;
    private static int iconPadding;
    private static int animDuration;
    private static int fadeDelay;
    private static int idleTimeout;
    private WindowManager overlayWindowManager;
    GestureConfig.GestureItem actionConfig;
    private int savedX;
    private int savedY;
    private int lastTouchMode;
    private app.capture.FloatImageEditor floatEditor;
    private int activeIconCount;
    private FrameLayout circleFrame;
    private ImageView iconImage;
    private RemoteViews notificationViews;
    private Notification notification;
    private View floatView;
    private WindowManager.LayoutParams floatParams;
    private View panelView;
    private WindowManager.LayoutParams panelParams;
    FloatIconView floatIcon;
    private ContentObserver settingsObserver;
    GesturePanel gesturePanel;
    private FloatIconView leftIcon;
    private FloatIconView rightIcon;
    private CircleImageView avatarView;
    public FloatIconState layoutState = new FloatIconState();
    private int iconY = -1;
    boolean gestureEnabled = false;
    boolean fromDock = false;
    boolean autoHide = false;
    Handler handler = null;
    private boolean paused = false;
    private boolean dragging = false;
    private int bitmapCount = 0;
    public final FVMainServiceWrapper actionHandler = new FVMainServiceWrapper(this);
    private ArrayList itemList = null;
    public String currentPackageName = null;
    public String currentActivity = null;
    public boolean fullscreenMode = false;
    protected boolean isShowingMenu = false;
    public boolean ggBackEnabled = false;
    private MultiCapturePanel multiCapturePanel = null;
    private boolean started = false;
    protected ActionCallback eventListener = new ActionCallback();
    /**
     * Re-runs the active-icon choice for the side the current icon is on. Any throwable is
     * swallowed, including the one raised when floatIcon is still null.
     */
    Runnable updateIconRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                GalnoNoService service = GalnoNoService.this;
                GalnoNoService.switchActiveIconOf(service, service.floatIcon.isLeftSide());
            } catch (Throwable e) {}
        }
    };
    private app.util2.AppCache.AppItem pendingCallback = null;
    private String pendingName = null;
    private boolean pendingFlag = false;
    private String pendingPackage = null;
    private String lastLabel = null;
    private String lastTitle = null;
    private int pendingFlags = 0;
    String lastPackage = null;
    private int hideCounter = 0;
    /**
     * Sets active before scheduling the deferred show, so that runnable sees the service as active
     * when it fires 100 ms later.
     */
    protected Runnable activateRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService service = GalnoNoService.this;
            service.active = true;
            service.handler.postDelayed(service.deferredShowRunnable, 100L);
        }
    };
    private long lastEventTime = 0L;
    private app.ai2.AiButton actionMenu = null;
    PendingIntent pendingIntent = null;
    /**
     * Clears the delay start time before the position and visibility updates run.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService service = GalnoNoService.this;
            service.delayStartTime = 0L;
            GalnoNoService.updateDisplayPosition(service, 9, false);
            GalnoNoService.updateIconVisibilityFor(GalnoNoService.this, 0);
        }
    };
    /**
     * On a null package only the local field is cleared. The wrapper is not told, so it keeps the
     * last non-null package it received.
     */
    private Runnable currentAppUpdater = new Runnable() {
        @Override
        public void run() {
            String packageName = GalnoNoService.this.actionHandler.fetchCurrentPackage();
            if (packageName != null) {
                GalnoNoService service = GalnoNoService.this;
                service.currentPackage = packageName;
                service.actionHandler.updateCurrentPackage(packageName);
                return;
            }
            GalnoNoService.this.currentPackage = null;
        }
    };
    private boolean floatOnBothSides = true;
    private boolean hiddenByApp = false;
    private boolean wasShown = false;
    boolean showOverride = false;
    boolean forceHidden = false;
    private boolean forceHideState = false;
    private int lastAction = -1;
    private long lastActionTime = 0L;
    Runnable guideRunnable;
    Runnable updateRunnable;
    Runnable dismissRunnable;
    private boolean iconMoving;
    private boolean pendingShow;
    private Runnable lockRunnable;
    private boolean checkingPermission;
    long lastNotificationUpdate;
    private CircleGuideContainer guideContainer;
    private Runnable guideTimeoutRunnable;
    private View attachedView;
    AtomicInteger adbRequestId;
    Consumer adbResultConsumer;
    boolean adbReady;
    Runnable cleanupRunnable;

    /**
     * Geometry and display flags shared by both floating icons. height is private and is read
     * through getHeight or topY.
     */
    public class FloatIconState {
        public int startX;
        public int startY;
        public int width;
        public int iconHeight;
        public int screenWidth;
        public int screenHeight;
        private int height;
        public boolean fullScreen;
        public boolean docked;
        public int finalX;
        public int finalY;
        public boolean moving;
        public int screenX;
        public int defaultHeight = ScreenUtils.getStatusBarHeight(FooApp.context);
        public boolean animating = false;
        public float backgroundAlpha = 0.5F;
        public int padding = 0;
        public int sizePx = ScreenUtils.getStatusBarHeight(FooApp.context);
        public int insetsHeight = 0;
        public int textY = 0;
        public boolean enabled = true;
        public boolean visible = true;

        static int getHeightOf(FloatIconState state) {
            return state.height;
        }

        /**
         * Height values of 10 or less count as unset. Example: with height 8 and fullScreen true,
         * this returns the status-bar height; with height 8 and fullScreen false, it returns 0;
         * with height 24, it returns 24.
         */
        public int topY() {
            int current = height;
            if (current > 10) {
                return current;
            }
            if (fullScreen) {
                return defaultHeight;
            }
            return 0;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int value) {
            height = value;
        }
    }

    static CircleImageView getAvatarView(GalnoNoService service) {
        return service.avatarView;
    }

    static void setCheckingPermission(GalnoNoService service, boolean checking) {
        service.checkingPermission = checking;
    }

    static int getIdleTimeout() {
        return idleTimeout;
    }

    private boolean isGuideShowing() {
        CircleGuideContainer container = guideContainer;
        // True only while the container exists, is showing, and has view flag 5.
        return container != null && container.isShowing() && guideContainer.getCurrentViewFlag() == 5;
    }

    /**
     * Listeners are redirected before the views go away. The notification listener only exists
     * from SDK 18. removeViewImmediate removes synchronously and throws if a view is not attached
     * to this window manager.
     */
    private void releaseViews() {
        FooAccessibilityService.statusCallback = keyboardListener;
        if (AndroidVersion.getSdkInt() >= 18) {
            FooNotificationListenerService.listener = keyboardListener;
        }
        overlayWindowManager.removeViewImmediate(floatView);
        overlayWindowManager.removeViewImmediate(panelView);
    }

    static Runnable getGuideTimeoutRunnable(GalnoNoService service) {
        return service.guideTimeoutRunnable;
    }

    static void setPendingFlags(GalnoNoService service, int flags) {
        service.pendingFlags = flags;
    }

    static int getAnimDuration() {
        return animDuration;
    }

    private boolean isGuideEnabled() {
        return false;
    }

    private void onIdle() {}

    static Runnable getCurrentAppUpdater(GalnoNoService service) {
        return service.currentAppUpdater;
    }

    static void setPendingCallback(GalnoNoService service, app.util2.AppCache.AppItem callback) {
        service.pendingCallback = callback;
    }

    static int getFadeDelay() {
        return fadeDelay;
    }

    /**
     * Euclidean distance, truncated to int and compared strictly. Example: with thumbSizePx 100,
     * dx 30 and dy 40 give 50, which is not below 50, so the result is false.
     */
    private boolean isWithinRadius(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        return (int) Math.sqrt(dx * dx + dy * dy) < AppSettings2.thumbSizePx / 2;
    }

    /**
     * Nulls the field after cancelling, so a second call does nothing.
     */
    private void cancelPendingIntent() {
        PendingIntent intent = pendingIntent;
        if (intent != null) {
            AndroidUtils.cancelAlarm(FooApp.context, intent);
            pendingIntent = null;
        }
    }

    static View getAttachedView(GalnoNoService service) {
        return service.attachedView;
    }

    static void setPendingName(GalnoNoService service, String name) {
        service.pendingName = name;
    }

    static int getIconPadding() {
        return iconPadding;
    }

    static FloatIconView getRightIcon(GalnoNoService service) {
        return service.rightIcon;
    }

    static void setPendingFlag(GalnoNoService service, boolean flag) {
        service.pendingFlag = flag;
    }

    static int getIconSpacing() {
        return iconSpacing;
    }

    private boolean isIgnoredWindow(String packageName, String className) {
        boolean isSystemUi = "com.android.systemui".equals(packageName);
        boolean ignored = false;
        // Only the system UI and cocktail-bar packages are examined. Any other package, null
        // included, returns false here.
        if (!isSystemUi && !"com.samsung.android.app.cocktailbarservice".equals(packageName)) {
            return false;
        }
        // The match on "statusbar" ignores case.
        if (packageName.equals("com.android.systemui") && className != null
                && className.toLowerCase().contains("statusbar")) {
            ignored = true;
        }
        if (!ignored && className != null && className.equals("android.widget.FrameLayout")) {
            FooAccessibilityService.getInstance();
            FloatIconState state = layoutState;
            if (state == null) {
                ScreenUtils.getStatusBarHeight(FooApp.context);
            } else {
                int defaultHeight = state.defaultHeight;
            }
            FloatIconState state2 = layoutState;
            if (state2 == null) {
                DisplayUtil.dpToPx(500);
            } else {
                int screenHeight = state2.screenHeight;
            }
            throw null;
        }
        return ignored;
    }

    /**
     * Picks which side's icon is active and whether it is hidden. Must run on the main thread;
     * calls from other threads are reposted and return at once. Nothing changes while the current
     * icon has focus.
     */
    private void switchActiveIcon(boolean leftSide) {
        if (!AndroidUtils.isMainThread()) {
            boolean side = leftSide;
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    GalnoNoService.switchActiveIconOf(GalnoNoService.this, side);
                }
            });
            return;
        }
        try {
            FloatIconView current = floatIcon;
            if (current == null || !current.isFocused()) {
                int hideOption = getHideOptions();
                LogUtil.log("GalnoNoService", "in switchActiveIcon, currentHideOptions: " + hideOption);
                boolean forced = forceHidden;
                boolean forceHide = true;
                boolean hide;
                // Hide if forced hidden, shown without override, hidden by the app, animating,
                // showing the menu, on a system permission activity, or if the effective hide
                // option is 3.
                if (!forced && (!wasShown || showOverride) && !hiddenByApp && !layoutState.animating && !isShowingMenu
                        && !app.config.AppHideConfig.isSystemPermissionActivity(currentPackageName, currentActivity)
                        && hideOption != 3) {
                    hide = false;
                } else {
                    hide = true;
                }
                // A recorded last action (0 or more) cancels hiding for this pass.
                if (lastAction >= 0 && hide) {
                    hide = false;
                }
                boolean bothSides = floatOnBothSides;
                FloatIconState state = layoutState;
                // Away from an edge, the side comes from which half of the screen the icon is in,
                // and both-sides mode is off for this pass. Example: screenWidth 1080 and width
                // 120 give 480, so x 480 is left and x 481 is right.
                if (!FloatIconView.isNearEdge(state.screenX, state.screenWidth, state.width)) {
                    FloatIconState state2 = layoutState;
                    if (state2.screenX <= (state2.screenWidth - state2.width) / 2) {
                        leftSide = true;
                    } else {
                        leftSide = false;
                    }
                    bothSides = false;
                }
                // The chosen icon gets focus unless hidden. The opposite icon is shown only in
                // both-sides mode when not hiding; otherwise it is hidden and locked.
                if (leftSide) {
                    FloatIconView previous = floatIcon;
                    boolean wasLeft = previous == null ? false : previous.isLeftSide();
                    leftIcon.setFocused(!hide);
                    rightIcon.setFocused(false);
                    if (hide) {
                        leftIcon.hideAndLock();
                    } else {
                        leftIcon.unlock();
                    }
                    if (bothSides && !hide) {
                        rightIcon.setHiddenState(false);
                    } else {
                        rightIcon.hideAndLock();
                    }
                    FloatIconView view = floatIcon = leftIcon;
                    // Layout is sent only when the side changes. A null previous icon counts as
                    // right here and as left in the other branch, so the first call always sends
                    // it.
                    if (!wasLeft) {
                        FVMainServiceWrapper wrapper = actionHandler;
                        int x = view.getScreenX(false);
                        FloatIconState state3 = layoutState;
                        wrapper.sendLayout(x, state3.startY, state3.moving);
                    }
                } else {
                    FloatIconView previous = floatIcon;
                    boolean wasLeft = previous == null ? true : previous.isLeftSide();
                    rightIcon.setFocused(!hide);
                    leftIcon.setFocused(false);
                    if (hide) {
                        rightIcon.hideAndLock();
                    } else {
                        rightIcon.unlock();
                    }
                    if (bothSides && !hide) {
                        leftIcon.setHiddenState(false);
                    } else {
                        leftIcon.hideAndLock();
                    }
                    FloatIconView view = floatIcon = rightIcon;
                    if (wasLeft) {
                        FVMainServiceWrapper wrapper = actionHandler;
                        int x = view.getScreenX(false);
                        FloatIconState state3 = layoutState;
                        wrapper.sendLayout(x, state3.startY, state3.moving);
                    }
                }
                // keepHidden repeats the hide test, but uses the global hide option instead of
                // getHideOptions.
                if (hide) {
                    boolean keepHidden;
                    if (!forceHidden && (!wasShown || showOverride) && !hiddenByApp && !layoutState.animating
                            && !isShowingMenu
                            && !app.config.AppHideConfig.isSystemPermissionActivity(currentPackageName, currentActivity)
                            && app.config.AppHideConfig.getGlobalHideOption() != 3) {
                        keepHidden = false;
                    } else {
                        keepHidden = true;
                    }
                    // Per-app rules are skipped when ggBackEnabled. App option 3 applies outside
                    // fullscreen (height not 0), or always when fullscreen options are separate.
                    // The fullscreen option 3 applies only at height 0 and only when options are
                    // not separate.
                    if (!keepHidden && !ggBackEnabled) {
                        app.config.AppHideConfig.AppHideOption option =
                                app.config.AppHideConfig.getAppOption(currentPackageName, currentActivity);
                        if (option != null
                                && (option.hideOption == 3
                                        && (layoutState.getHeight() != 0 || app.config.AppHideConfig.separateFullscreenOption)
                                        || !app.config.AppHideConfig.separateFullscreenOption
                                                && option.fullscreenHideOption == 3 && layoutState.getHeight() == 0)) {
                            keepHidden = true;
                        }
                    }
                    setFloatViewsVisible(!keepHidden);
                    actionMenu.hide();
                } else {
                    setFloatViewsVisible(true);
                    // The AI button is shown only when its setting is true; it defaults to hidden.
                    if (AppSettings2.getInstance().getBoolean("ai_button_show", false)) {
                        actionMenu.show();
                    } else {
                        actionMenu.hide();
                    }
                }
                // forceHide uses a narrower test than hide. It ignores hiddenByApp, permission
                // activities and the hide option.
                if (!forceHidden && (!wasShown || showOverride) && !layoutState.animating && !isShowingMenu) {
                    forceHide = false;
                }
                // The wrapper is called only when the value changes.
                if (forceHide != forceHideState) {
                    forceHideState = forceHide;
                    actionHandler.setForceHide(forceHide);
                }
            }
        } catch (Exception e) {}
    }

    static int getActiveIconCount(GalnoNoService service) {
        return service.activeIconCount;
    }

    static void setLastLabel(GalnoNoService service, String label) {
        service.lastLabel = label;
    }

    static int getDragThreshold() {
        return dragThreshold;
    }

    /**
     * The assignment inside the condition stores the setting in floatOnBothSides before it is
     * tested. In both-sides mode both icons are moved to the shared startY; otherwise only the
     * current one moves. The side is then re-evaluated.
     */
    private void reinitIcons(boolean leftSide) {
        if (floatOnBothSides = AppSettings2.getInstance().getBoolean("float_on_both_side", false)) {
            FloatIconView left = leftIcon;
            left.moveTo(left.getScreenX(true), layoutState.startY, true);
            FloatIconView right = rightIcon;
            right.moveTo(right.getScreenX(true), layoutState.startY, true);
        } else {
            FloatIconView current = floatIcon;
            current.moveTo(current.getScreenX(true), layoutState.startY, true);
        }
        switchActiveIcon(leftSide);
    }

    static int getLastTouchMode(GalnoNoService service) {
        return service.lastTouchMode;
    }

    static void setLastTitle(GalnoNoService service, String title) {
        service.lastTitle = title;
    }

    static int getDownSwipeShortDistance() {
        return downSwipeShortDistance;
    }

    /**
     * A visible panel is dismissed and rebuilt; a hidden one is reused as is. Exceptions are
     * printed and swallowed.
     */
    private void showMultiCapturePanel(DataCallback callback, Bitmap bitmap, Rect rect) {
        try {
            MultiCapturePanel panel = multiCapturePanel;
            if (panel != null && panel.isShown()) {
                multiCapturePanel.dismiss();
                multiCapturePanel = null;
            }
            if (multiCapturePanel == null) {
                Context context;
                // From SDK 31 the panel continues only when "accessibility_disabled" is true;
                // otherwise the permission guide is shown and nothing is captured. The
                // accessibility window context is preferred, with the service as fallback.
                if (AndroidVersion.getSdkInt() >= 31) {
                    FooAccessibilityService.getInstance();
                    if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                        showPermissionGuide(0, 16);
                        return;
                    }
                    context = app.overlay.AccessibilityWindowHelper.getInstance().getWindowContext();
                    if (context == null) {
                        context = this;
                    }
                } else {
                    context = this;
                }
                (multiCapturePanel = (MultiCapturePanel) app.theme.ThemeLayoutInflater.from(context)
                        .inflate(R.layout.multi_capture_panel, null)).init(this);
            }
            multiCapturePanel.setOriRect(rect);
            multiCapturePanel.showCapture(callback, bitmap);
            app.util2.CaptureHelper.onCaptureShown();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Renders icons with a detached 36 dp view. Explicit measure and layout are needed because it
     * is never attached. 1073741824 is MeasureSpec.EXACTLY. Does nothing until notificationViews
     * exists.
     */
    private void updateNotificationHideIcon(boolean notify) {
        if (notificationViews != null) {
            CircleImageView view = new CircleImageView(this);
            int size = DisplayUtil.dpToPx(36);
            view.measure(View.MeasureSpec.makeMeasureSpec(size, 1073741824),
                    View.MeasureSpec.makeMeasureSpec(size, 1073741824));
            view.layout(0, 0, size, size);
            view.setEnableThemeBitmapBg(false);
            int hideOption = getHideOptions();
            if (hideOption == 3) {
                view.setImageBitmap(ResourceUtil.getThemedBitmap(AndroidUtils.getIconTheme(true),
                        R.drawable.toolbar_hide_none));
            } else if (hideOption == 2) {
                view.setImageBitmap(ResourceUtil.getThemedBitmap(AndroidUtils.getIconTheme(true),
                        R.drawable.toolbar_hide_invisible));
            } else if (hideOption == 1) {
                view.setImageBitmap(ResourceUtil.getThemedBitmap(AndroidUtils.getIconTheme(true),
                        R.drawable.toolbar_hide_line));
            } else {
                view.setImageBitmap(ResourceUtil.getThemedBitmap(AndroidUtils.getIconTheme(true),
                        R.drawable.toolbar_hide_all));
            }
            // The corner badge is added only when the global hide option is 0.
            if (app.config.AppHideConfig.getGlobalHideOption() == 0) {
                view.setRightCornerImage(ResourceUtil.getThemedBitmap(AndroidUtils.getIconTheme(true),
                        R.drawable.float_auto));
            }
            view.setCircleBackground(true, -1776412);
            Bitmap.Config config = Bitmap.Config.ARGB_4444;
            Bitmap bitmap = ImageUtils.createBitmapFromView(view, config);
            notificationViews.setImageViewBitmap(R.id.iv_icon_1, bitmap);
            // The same view is reused for the settings icon, so the corner image is cleared before
            // drawing it.
            view.setImageBitmap(ResourceUtil.getThemedBitmap(AndroidUtils.getIconTheme(true),
                    R.drawable.toolbar_setting));
            view.setRightCornerImage(null);
            Bitmap settingBitmap = ImageUtils.createBitmapFromView(view, config);
            notificationViews.setImageViewBitmap(R.id.iv_setting, settingBitmap);
            // Posting with the same id replaces the existing notification rather than adding one.
            if (notify && notification != null) {
                ((NotificationManager) getSystemService("notification")).notify(1769237665, notification);
            }
        }
    }

    static Runnable getLockRunnable(GalnoNoService service) {
        return service.lockRunnable;
    }

    static void setPendingPackage(GalnoNoService service, String packageName) {
        service.pendingPackage = packageName;
    }

    static int getLastHeight() {
        return lastHeight;
    }

    /**
     * Fills notification slots from the shortcut list. Up to 4 shortcuts use one row (ids 3 to 6);
     * more use two rows (ids 3 to 12).
     */
    private void updateNotificationShortcuts(boolean notify) {
        if (notificationViews != null) {
            int size = app.config.ShortcutConfig.shortcuts.size();
            int emptyTextVisibility = 0;
            int singleRow;
            if (size <= 4) {
                singleRow = 1;
            } else {
                singleRow = 0;
            }
            lastNotificationUpdate = System.currentTimeMillis();
            List list = new ArrayList<>();
            list.add(Integer.valueOf(R.id.iv_icon_3));
            list.add(Integer.valueOf(R.id.iv_icon_4));
            list.add(Integer.valueOf(R.id.iv_icon_5));
            list.add(Integer.valueOf(R.id.iv_icon_6));
            if (singleRow == 0) {
                list.add(Integer.valueOf(R.id.iv_icon_7));
                list.add(Integer.valueOf(R.id.iv_icon_8));
                list.add(Integer.valueOf(R.id.iv_icon_9));
                list.add(Integer.valueOf(R.id.iv_icon_10));
                list.add(Integer.valueOf(R.id.iv_icon_11));
                list.add(Integer.valueOf(R.id.iv_icon_12));
            }
            CircleImageView view = new CircleImageView(this);
            int iconSize = DisplayUtil.dpToPx(36);
            view.measure(View.MeasureSpec.makeMeasureSpec(iconSize, 1073741824),
                    View.MeasureSpec.makeMeasureSpec(iconSize, 1073741824));
            view.layout(0, 0, iconSize, iconSize);
            view.setEnableThemeBitmapBg(false);
            // The loop runs to notificationIconCount, not the slot count. Slots past the shortcut
            // list are set INVISIBLE (4), which keeps their space. Example: 2 shortcuts show slots
            // 3 and 4, leave 5 and 6 invisible, and set the empty text GONE (8).
            for (int index = 0; index < com.galnono.android.AppConstants.notificationIconCount; index++) {
                if (index < app.config.ShortcutConfig.shortcuts.size()) {
                    app.items.Shortcut shortcut = (app.items.Shortcut) app.config.ShortcutConfig.shortcuts.get(index);
                    int bgColor = shortcut.getBgColor();
                    // A non-zero shortcut color wins. Otherwise app items get the fixed background
                    // and other shortcuts get none.
                    if (bgColor != 0) {
                        view.setCircleBackground(true, bgColor);
                    } else {
                        view.setCircleBackground(false, 0);
                        if (shortcut instanceof app.items.AppItem) {
                            view.setCircleBackground(true, -1776412);
                        }
                    }
                    view.setImageBitmap(shortcut.getIcon(true));
                    Bitmap bitmap = ImageUtils.createBitmapFromView(view, Bitmap.Config.ARGB_4444);
                    notificationViews.setViewVisibility((Integer) list.get(index), 0);
                    notificationViews.setImageViewBitmap((Integer) list.get(index), bitmap);
                } else if (index < list.size()) {
                    notificationViews.setViewVisibility((Integer) list.get(index), 4);
                }
            }
            if (singleRow != 0) {
                // Only in single-row mode: with no shortcuts the empty text stays VISIBLE (0).
                notificationViews.setViewVisibility(R.id.tv_empty_text,
                        app.config.ShortcutConfig.shortcuts.size() > 0 ? 8 : emptyTextVisibility);
            } else {
                notificationViews.setViewVisibility(R.id.v_container_row_2, 0);
            }
            if (notify && notification != null) {
                ((NotificationManager) getSystemService("notification")).notify(1769237665, notification);
            }
        }
    }

    static boolean isCheckingPermission(GalnoNoService service) {
        return service.checkingPermission;
    }

    static void setFloatOnBothSides(GalnoNoService service, boolean bothSides) {
        service.floatOnBothSides = bothSides;
    }

    static void setDragThreshold(int value) {
        dragThreshold = value;
    }

    static app.util2.AppCache.AppItem getPendingCallback(GalnoNoService service) {
        return service.pendingCallback;
    }

    static void setIconY(GalnoNoService service, int iconY) {
        service.iconY = iconY;
    }

    static void setIconLongPressTime(int value) {
        iconLongPressTime = value;
    }

    /**
     * Toggles hiding through three branches. When the effective option is 0 and appOnly is false:
     * notifyOnly only sends a false hide flag; otherwise the global option becomes the preferred
     * one. When a global option is set, it is reset to 0. Otherwise the per-app option is reset or
     * created.
     */
    private void toggleHideIcon(boolean appOnly, boolean notifyOnly) {
        try {
            if (getHideOptions() == 0 && !appOnly) {
                if (notifyOnly) {
                    actionHandler.sendHideFlag(false);
                } else {
                    app.config.AppHideConfig.setGlobalHideOption(app.config.AppHideConfig.getPreferredGlobalHideOption(), false);
                    int toastCount = AppSettings2.getInstance().getInt("total_toast_count", 0);
                    // The toast counter is shared by both messages, so together they show at most
                    // 6 times.
                    if (toastCount < 6) {
                        toastCount++;
                        ToastUtils.show(ResourceUtil.getString(R.string.game_play_start) + " \""
                                + ResourceUtil.getString(R.string.manual) + "-"
                                + ResourceUtil.getString(R.string.action_hide) + "\"", 0);
                        AppSettings2.getInstance().setInt("total_toast_count", toastCount);
                    }
                    actionHandler.notifySettingChanged("curr_global_mode_hide_option");
                }
            } else if (app.config.AppHideConfig.getGlobalHideOption() != 0) {
                app.config.AppHideConfig.setGlobalHideOption(0, false);
                int toastCount = AppSettings2.getInstance().getInt("total_toast_count", 0);
                if (toastCount < 6) {
                    toastCount++;
                    ToastUtils.show(ResourceUtil.getString(R.string.button_exit) + " \""
                            + ResourceUtil.getString(R.string.manual) + "-"
                            + ResourceUtil.getString(R.string.action_hide) + "\"", 0);
                    AppSettings2.getInstance().setInt("total_toast_count", toastCount);
                }
                actionHandler.notifySettingChanged("curr_global_mode_hide_option");
            } else {
                app.config.AppHideConfig.AppHideOption option =
                        app.config.AppHideConfig.getAppOption(currentPackageName, fullscreenMode ? currentActivity : null);
                if (option != null) {
                    app.config.AppHideConfig.saveAppOption(option.packageName, option.activityName, option.label, 0, 0);
                } else if (app.config.AppHideConfig.getDefaultHideOption() != 0) {
                    String label = "";
                    PackageManager packageManager = getPackageManager();
                    // The label falls back from the activity label to the application label, then
                    // to an empty string.
                    try {
                        label = packageManager.getActivityInfo(new ComponentName(currentPackageName, currentActivity), 0)
                                .loadLabel(packageManager).toString();
                    } catch (Exception e) {
                        try {
                            label = packageManager.getApplicationInfo(currentPackageName, 0).loadLabel(packageManager)
                                    .toString();
                        } catch (Exception e2) {}
                    }
                    app.config.AppHideConfig.saveAppOption(currentPackageName, currentActivity, label, 0, 0);
                }
                actionHandler.notifySettingChanged("global_app_default_hide");
            }
            // The icon update is always posted. The hide-state and notification refresh is skipped
            // while dragging.
            handler.post(updateIconRunnable);
            if (!dragging) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        GalnoNoService.this.refreshHideState();
                        GalnoNoService.this.refreshNotification();
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.logError("GalnoNoService", "--> GestureConfig.ACTION_HIDE_ICON " + e.getMessage(), e);
        }
    }
}
