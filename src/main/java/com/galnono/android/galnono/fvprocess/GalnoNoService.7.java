package com.galnono.android.galnono.fvprocess;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import app.capture.CandidateData;
import capture.CaptureManager;
import app.capture.MediaProjectManager;
import com.galnono.android.AppConfig;
import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.RectText;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.PermissionRequestActivity;
import com.galnono.android.galnono.screencapture.MultiCapturePanel;
import com.galnono.android.galnono.screencapture.ScreenRecorderManager;
import com.galnono.android.galnono.screencapture.ScreenShotter;
import com.galnono.android.gesture.GesturePanel;
import common.DataCallback;
import app.config.GestureConfig;
import app.overlay.WindowOverlayView;
import app.util2.AndroidUtils;
import utils.AndroidVersion;
import app.util2.AppCache;
import app.util2.DisplayUtil;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;
import utils.VibrateUtil;
import app.util2.ViewDimens;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GalnoNoService extends LocalSocketService {
    private static int defaultOffset;
    private static int downSwipeShortDistance;
    private static int idleTimeout;
    private WindowManager windowManager;
    private WindowManager overlayWindowManager;
    GestureConfig.GestureItem actionConfig;
    private CaptureManager captureManager;
    private ImageView iconImage;
    public WindowManager.LayoutParams backgroundLayoutParams;
    public WindowOverlayView actionManager;
    private Runnable clearRunnable;
    private View floatView;
    private WindowManager.LayoutParams floatLayoutParams;
    private View panelView;
    private WindowManager.LayoutParams panelLayoutParams;
    FloatIconView floatIcon;
    private Context appContext;
    GesturePanel gesturePanel;
    ImageView backgroundImage;
    WindowManager.LayoutParams containerLayoutParams;
    private CircleImageView circleImage;
    private WindowManager.LayoutParams circleLayoutParams;
    public FloatIconState layoutState = new FloatIconState();
    boolean viewAdded = false;
    boolean panelAdded = false;
    int dockEdge = 0;
    private long downTime = 0L;
    private long lastEventTime = 0L;
    Handler handler = null;
    protected boolean hiddenByUser = false;
    protected boolean active = false;
    private int orientation = 0;
    private boolean gestureDetected = false;
    private boolean appContainerActive = false;
    private boolean animating = false;
    private int bitmapCount = 0;
    public final FVMainServiceWrapper actionHandler = new FVMainServiceWrapper(this);
    FooDaemonReceiver daemonReceiver = null;
    private String currentPackage = null;
    public String currentActivity = null;
    public boolean fullscreenMode = false;
    public boolean ggBackEnabled = false;
    private ScreenShotter screenCapture = null;
    private MultiCapturePanel multiCapturePanel = null;
    protected ActionCallback eventListener = new ActionCallback();
    private boolean inCapture = false;
    private CircleAppContainer appContainer = null;
    private AppCache.AppItem pendingCallback = null;
    private String pendingPackage2 = null;
    private int lastRotation = -1;
    private String pendingPackage3 = null;
    private boolean pendingFlag = false;
    private String pendingPackage = null;
    private String lastLabel = null;
    private String lastTitle = null;
    private int pendingFlags = 0;
    String lastPackage = null;
    Point screenSize = null;
    private int dragStartY = 0;
    /**
     * Any failure while re-showing the icons is swallowed. The task runs 3 s after an icon move.
     */
    Runnable checkIconsTask = new Runnable() {
        @Override
        public void run() {
            try {
                GalnoNoService.getBackupFloatIcon(GalnoNoService.this).requestShowAfterDrag();
                GalnoNoService.getRightIcon(GalnoNoService.this).requestShowAfterDrag();
            } catch (Exception e) {
            }
        }
    };
    private int lastEventIndex = 0;
    Runnable heightAdjuster = new Runnable() {
        @Override
        public void run() {
            // Runs only while the overlay view exists, and passes its current height.
            if (GalnoNoService.getOverlayView(GalnoNoService.this) != null) {
                GalnoNoService service = GalnoNoService.this;
                GalnoNoService.onTopDetectHeightChanged(service, GalnoNoService.getOverlayView(service).getHeight());
            }
        }
    };
    PendingIntent pendingIntent = null;
    private FloatTouchListener floatTouchListener = new FloatTouchListener();
    long delayStartTime = 0L;
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService service = GalnoNoService.this;
            // delayStartTime is cleared before action 9 is dispatched and the gesture state is set
            // to 0.
            service.delayStartTime = 0L;
            GalnoNoService.dispatchAction(service, 9, false);
            GalnoNoService.setGestureState(GalnoNoService.this, 0);
        }
    };
    private Runnable helperRunnable = new Runnable() {
        @Override
        public void run() {
            WindowOverlayView overlay = GalnoNoService.this.actionManager;
        }
    };
    int clickCount = 0;
    int frameCount = 0;
    private boolean animating2 = false;
    private int lastAction = -1;
    private boolean expanded;
    private boolean circleMode;
    private boolean isBlockedPanel;
    private View rootView;
    private Runnable deferredRunnable;
    private boolean isGuideShown;
    List pendingList;
    Runnable notifyTask;
    AtomicInteger adbRequestId;

    /**
     * Holds the float icon's layout values. defaultHeight and defaultSize are both taken from the
     * status bar height when the state is created.
     */
    public class FloatIconState {
        public int startX;
        public int startY;
        public int width;
        public int alpha;
        public int screenWidth;
        public int screenHeight;
        private int height;
        public boolean isDocked;
        public boolean isAnimating;
        public int mode;
        public int offsetY;
        public boolean isHidden;
        public int anchorMode;
        public int defaultHeight = DisplayUtil.getStatusBarHeight(FooApp.appContext);
        public boolean locked = false;
        public float alpha2 = 0.5F;
        public int defaultContentTop = 0;
        public int defaultSize = DisplayUtil.getStatusBarHeight(FooApp.appContext);
        public int lastX = 0;
        public int lastY = 0;
        public boolean visible = true;
        public boolean enabled = true;

        static int getHeightOf(GalnoNoService.FloatIconState state) {
            return state.height;
        }

        public int getEffectiveHeight() {
            // A height of 10 or less counts as unset: a docked icon falls back to defaultHeight,
            // otherwise 0.
            if (this.height > 10) {
                return this.height;
            } else {
                return this.isDocked ? this.defaultHeight : 0;
            }
        }

        public int getHeight2() {
            return this.height;
        }

        public void setHeight(int newHeight) {
            this.height = newHeight;
        }
    }

    private void dispatchAction(int actionType, boolean isValue) {
        // Cleared on every dispatch, so a later detectSwipeGesture fallback returns 0 until
        // something sets it again.
        this.bitmapCount = 0;
        // While inCapture is set, actions 2, 1, 10, 22 and 4 are ignored; 28, 3 and 9 still run.
        if (actionType == 2 && !this.inCapture) {
            UsageStatManager.scheduleEvent(5);
            dispatchKeyCode(4);
        } else if (actionType == 1 && !this.inCapture) {
            LogUtil.logError("EEE", "action back");
            UsageStatManager.scheduleEvent(4);
            // The gg_back preference is only ever switched on here, never off, and only when
            // ggBackEnabled is set.
            if (this.ggBackEnabled && !AppConfig.getInstance().getBoolean("gg_back", false)) {
                AppConfig.getInstance().setBooleanPref("gg_back", true);
            }

            dispatchKeyCode(5);
        } else if (actionType == 10 && !this.inCapture) {
            UsageStatManager.scheduleEvent(3);
            dispatchKeyCode(3);
        } else if (actionType == 22 && !this.inCapture) {
            UsageStatManager.scheduleEvent(42);
            dispatchKeyCode(2);
        } else if (actionType == 4 && !this.inCapture) {
            UsageStatManager.scheduleEvent(2);
            dispatchKeyCode(1);
        } else if (actionType == 28) {
            UsageStatManager.scheduleEvent(48);
            dispatchKeyCode(7);
        } else if (actionType == 3) {
            UsageStatManager.scheduleEvent(7);
            // The icon counts as right-side when its x passes the midpoint of the free horizontal
            // range; with screenWidth 1080 and width 120, the threshold is 480, so x 500 is right.
            boolean isRight = this.floatIcon.getLayoutParamsX() > (this.layoutState.screenWidth - this.layoutState.width) / 2;
            int statusBarHeight = 0;
            if (this.layoutState.screenWidth < this.layoutState.screenHeight) {
                statusBarHeight = ViewDimens.dpToPx(80);
            }

            // Resets offsetY only when the icon's bottom (y plus width) still fits above
            // screenHeight plus the stored height, minus lastEventIndex and, in portrait only, an
            // extra 80 dp margin.
            if (this.layoutState.offsetY != 0 && this.floatIcon.getLayoutParamsY() + this.layoutState.width <= this.layoutState.screenHeight + FloatIconState.getHeightOf(layoutState) - this.lastEventIndex - statusBarHeight) {
                this.layoutState.offsetY = 0;
            }

            // Saving reloads the stored position into layoutState before the layout is sent.
            this.saveIconPosition(this.floatIcon.getLayoutParamsX(), this.floatIcon.getLayoutParamsY());
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    GalnoNoService.getBackupFloatIcon(GalnoNoService.this).setY(GalnoNoService.this.layoutState.startY);
                    GalnoNoService.getRightIcon(GalnoNoService.this).setY(GalnoNoService.this.layoutState.startY);
                    GalnoNoService.this.floatIcon.requestRefresh();
                    GalnoNoService.setIconEnabled2(GalnoNoService.this, !isRight);
                    // The gravity is stored per orientation: the first argument is true in
                    // landscape, and the value is 1 for right and 0 for left.
                    AppConfig.getInstance().setFloatGravity(
                            GalnoNoService.this.layoutState.screenWidth > GalnoNoService.this.layoutState.screenHeight,
                            isRight ? 1 : 0);
                    GalnoNoService.getBackupFloatIcon(GalnoNoService.this).updateHandleLayout();
                    GalnoNoService.getRightIcon(GalnoNoService.this).updateHandleLayout();
                }
            };
            // View updates must run on the main thread, so the action runs inline there and is
            // posted from any other thread.
            if (AndroidUtils.isMainThread()) {
                action.run();
            } else {
                FooApp.mainHandler.post(action);
            }

        } else if (actionType == 9) {
            try {
                UsageStatManager.scheduleEvent(1);
                dispatchKeyCode(6);
            } catch (Exception e) {
            }
        } else if (actionType != 15 && actionType != 37) {
            // pendingCallback is cleared after use, so a repeated 16 or 43 does nothing until a
            // new callback is stored.
            if (actionType == 16 && isValue) {
                try {
                    if (this.pendingCallback != null) {
                        this.actionHandler.sendFourValues(this.pendingCallback.packageName, this.pendingCallback.activityName, this.pendingPackage3, this.pendingFlag);
                        FooApp.actionHandler.putStringOption(this.pendingCallback.packageName, this.pendingCallback.activityName, 1);
                        this.pendingCallback = null;
                        this.pendingFlag = false;
                    }

                    this.checkUpgradeNotifyTime();
                    ScreenUtils.tryUnlock();
                } catch (Exception e) {
                }
            } else if (actionType == 43 && isValue) {
                try {
                    if (this.pendingCallback != null) {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", this.pendingCallback.packageName, null));
                        AndroidUtils.startActivitySafe(getInstance(), intent);
                        this.pendingCallback = null;
                        this.pendingFlag = false;
                    }
                } catch (Exception e) {
                }
            } else if (actionType == 21 && isValue) {
                // The focus request is delayed 50 ms rather than made inline.
                FooApp.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GalnoNoService.getBackupFloatIcon(GalnoNoService.this).requestFullFocus();
                        GalnoNoService.getRightIcon(GalnoNoService.this).requestFullFocus();
                    }
                }, 50L);
                // The first three moves only bump icon_move_count (0 to 3). After that, each move
                // schedules the icon check in 3 s, or vibrates for 100 ms if the user hid the
                // icon.
                int count = AppConfig.getInstance().getIntPref("icon_move_count", 0);
                if (count > 2) {
                    if (!this.hiddenByUser) {
                        FooApp.mainHandler.postDelayed(this.checkIconsTask, 3000L);
                    } else {
                        VibrateUtil.vibrate(this, 100L);
                    }
                } else {
                    AppConfig.getInstance().setIntPref("icon_move_count", count + 1);
                }
            } else if (actionType == 24) {
                // Returns before the idle-timeout reset at the end of this method.
                this.startScreenShot();
                return;
            } else if (actionType == 25) {
                this.showMultiCapture(null, (Bitmap) null, null);
            } else if (actionType == 26) {
                ScreenRecorderManager.getInstance().startScreenRecordWithPermission(null);
            } else if (actionType == 27) {
                ScreenRecorderManager.getInstance().startRecord(null);
            } else if (actionType == 29) {
                PermissionRequestActivity.startPermissionActivity(
                        this,
                ResourceUtil.getString(R.string.action_long_press) + " : " +
                ResourceUtil.getString(R.string.app_switcher),
                Boolean.valueOf(false), 1028, false);
            } else if (31 == actionType) {
                if (!AndroidUtils.isEmpty(this.pendingPackage)) {
                    this.actionHandler.sendString(this.pendingPackage);
                }
            } else if (32 == actionType) {
                if (!AndroidUtils.isEmpty(this.pendingPackage)) {
                    this.actionHandler.sendThreeStrings(this.pendingPackage, this.lastLabel, this.lastTitle);
                }
            } else if (33 == actionType) {
                if (!AndroidUtils.isEmpty(this.pendingPackage2)) {
                    try {
                        // pendingPackage2 is parsed as an intent URI with flags 0; a malformed
                        // string is swallowed and nothing starts.
                        AndroidUtils.startActivitySafe(this, Intent.parseUri(this.pendingPackage2, 0));
                    } catch (Exception e) {
                    }
                }
            } else if (38 == actionType) {
                // The initial -1 means no rotation has been recorded, so nothing is sent until a
                // positive value is stored.
                if (this.lastRotation > 0) {
                    this.actionHandler.sendInt(this.lastRotation);
                }
            } else if (34 == actionType) {
                if (this.actionHandler.isPanelShown()) {
                    this.actionHandler.hidePanel();
                } else {
                    this.actionHandler.performRequest(null);
                }
            } else if (35 == actionType) {
                // All three name fields take the same lastPackage value; pendingFlags picks the
                // action.
                GestureConfig.GestureItem item = new GestureConfig.GestureItem();
                item.action = this.pendingFlags;
                item.workflowName = this.lastPackage;
                item.shortcutGroupName = this.lastPackage;
                item.actionSetName = this.lastPackage;
                this.performAction(0, item, null, null);
            } else if (36 == actionType) {
                this.actionHandler.setIntValue(400);
                ScreenUtils.tryUnlock();
            } else if (39 == actionType) {
                this.actionHandler.performQuickAction();
            } else if (40 == actionType) {
                this.actionHandler.performCustomAction();
            } else if (41 == actionType) {
                AppConfig.getInstance().setBooleanPref("free_form_start_app", !AppConfig.getInstance().getBoolean("free_form_start_app", false));
                this.appContainer.invalidate();
            } else if (42 == actionType) {
                this.performAction(this.actionConfig.id, this.actionConfig, null, null);
                FooApp.actionHandler.performAction(87);
            } else if (6 == actionType && this.frameCount > 0) {
                this.dispatchKeyCode(this.frameCount);
                this.frameCount = 0;
            }

        } else {
            this.applyHideOption(false, actionType == 37);
        }

        // The idle timeout is reset after every action except 41, which resets it only when
        // pendingFlags is also 41. Actions 24 and 25 onward return or fall through as shown; 24
        // returns early and never reaches this reset.
        if (41 != actionType || this.pendingFlags == 41) {
            this.resetIdleTimeout();
        }

    }

    /**
     * These static accessors reach private state from other classes. Each touches the field in its
     * body, which may differ from its name; setLocked, for example, sets expanded.
     */
    static long getLastDownTime(GalnoNoService service) {
        return service.downTime;
    }

    static void setLocked(GalnoNoService service, boolean value) {
        service.expanded = value;
    }

    static boolean isDraggingFromDock(GalnoNoService service) {
        return service.isGuideShowing();
    }

    /**
     * Landscape and portrait positions are stored separately, chosen by comparing screen width
     * with height.
     */
    private void saveIconPosition(int offsetX, int offsetY) {
        if (this.layoutState.screenWidth > this.layoutState.screenHeight) {
            AppConfig.getInstance().setLandLayoutPosition(offsetX, offsetY);
        } else {
            AppConfig.getInstance().setPortLayoutPosition(offsetX, offsetY);
        }

        this.loadSavedIconPosition();
        this.actionHandler.sendLayout(offsetX, this.layoutState.startY, this.layoutState.isHidden);
    }

    static long getLastDownTime2(GalnoNoService service) {
        return service.lastEventTime;
    }

    static void setInAppSwitch(GalnoNoService service, boolean value) {
        service.inCapture = value;
    }

    static boolean isOverlayReadyCheck(GalnoNoService service) {
        return service.isGuideEnabled();
    }

    static int getDisplayFlag(GalnoNoService service) {
        return service.bitmapCount;
    }

    static void setDragging(GalnoNoService service, boolean value) {
        service.gestureDetected = value;
    }

    static boolean isInsideIcon(GalnoNoService service, int x, int y, int radius, int inset) {
        return service.isWithinRadius(x, y, radius, inset);
    }

    private void startScreenShot() {
        this.startScreenShotWithCallback(false, null);
    }

    static String getCurrentPackage(GalnoNoService service) {
        return service.currentPackage;
    }

    static void setSwiping(GalnoNoService service, boolean value) {
        service.animating = value;
    }

    static boolean isSamePackage(GalnoNoService service, String first, String second) {
        return service.isIgnoredWindow(first, second);
    }

    /**
     * Window type 0 means no input area, so the user gets a toast. Type 1 resets the overlay and
     * captures at once. Any other type captures only after initWithWindow reports back.
     */
    private void showInputAreaPicker() {
        final int windowType = this.actionManager.getWindowType();

        if (windowType == 0) {
            ToastUtils.show(R.string.no_input_area_found, 1);
            return;
        }

        Runnable captureAction = new Runnable() {
            @Override
            public void run() {
                final RectText config = GalnoNoService.this.actionManager.getDisplayConfig();

                final String title = GalnoNoService.this.actionManager.getTitle();
                boolean isAnimating = GalnoNoService.this.actionManager.isAnimating();
                final int mode = GalnoNoService.this.actionManager.getTouchSlop();
                final int anchorId = GalnoNoService.this.actionManager.getAnchorId();
                GalnoNoService service = GalnoNoService.this;
                service.actionManager.attachWindow(GalnoNoService.getWindowManager(service));

                if (config != null) {
                    // The follow-up runs on the work handler 100 ms after the overlay is
                    // reattached, using values read before reattaching.
                    FooApp.workHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mode == 1) {
                                config.setText(title);
                                FooAccessibilityService.getInstance();
                                throw null;
                            }
                            if (mode == 2) {
                                GalnoNoService.this.actionHandler.sendIntString(anchorId, title);
                            }
                        }
                    }, 100L);
                }
            }
        };

        if (windowType == 1) {
            this.actionManager.reset();
            captureAction.run();
            return;
        }
        this.actionManager.initWithWindow(this.windowManager, new DataCallback() {
            @Override
            public void onData(Object source, Object result) {
                captureAction.run();
            }
        });
    }

    /**
     * On a locked screen without root capture or a media projection, the capture permission
     * activity is started instead and no shot is taken. On SDK 31 and up, while
     * screen_capture_accessibility is on (the default), the capture is handed off and this method
     * returns. An exception in these checks is only logged, and capture goes ahead.
     */
    private void startScreenShotWithCallback(final boolean isFullscreen, final DataCallback callback) {
        LogUtil.logError("EEE", "start screen shot, forceFullscreen: " + isFullscreen);
        boolean needsUnlock = false;

        try {
            if (ScreenUtils.isKeyguardLocked()) {
                needsUnlock = true;
                if (!AppConfig.getInstance().isRootCapture() && !MediaProjectManager.getInstance().hasProjection()) {
                    MediaProjectManager.getInstance().startCaptureActivity();
                    ToastUtils.show(R.string.ocr_unlock_allow_permission, 1);
                    return;
                }
            }

            if (AndroidVersion.getSdkInt() >= 31 && AppConfig.getInstance().getBoolean("screen_capture_accessibility", true)) {
                FooAccessibilityService.getInstance();
                this.showToastMessage(0, 15);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // One ScreenShotter is created lazily and reused. Each call replaces its listener, so only
        // the latest caller receives the bitmap.
        if (this.screenCapture == null) {
            this.screenCapture = new ScreenShotter(this.getApplicationContext(), this);
        }

        // Copied into a local that is assigned once, because needsUnlock is assigned more than
        // once and the anonymous listener can only capture effectively final locals.
        boolean unlockRequired = needsUnlock;
        this.screenCapture.setListener(new ScreenShotter.ScreenShotListener() {
            @Override
            public void onFinished() {
            }

            @Override
            public void onBitmapReady(Bitmap finalBitmap) {
                // A shot taken while locked then asks for unlock: secure devices get a toast,
                // others get the unlock screen.
                if (unlockRequired) {
                    if (ScreenUtils.isDeviceSecure()) {
                        ToastUtils.show(R.string.action_unlock_view, 1);
                    } else {
                        ScreenUtils.showUnlockScreen(null);
                    }
                }

                try {
                    // The top rows are cropped unless a full-screen shot was requested or
                    // keep_noti_bar is on. With a 1080x2400 bitmap and a value of 63 from
                    // getTimeout, the result is 1080x2337 starting at row 63. If cropping throws,
                    // the uncropped bitmap is kept.
                    if (finalBitmap != null && !isFullscreen && !AppConfig.getInstance().getBoolean("screen_capture_keep_noti_bar", false)) {
                        int statusBarHeight = GalnoNoService.this.getTimeout();
                        if (statusBarHeight > 0) {
                            finalBitmap = Bitmap.createBitmap(finalBitmap, 0, statusBarHeight, finalBitmap.getWidth(), finalBitmap.getHeight() - statusBarHeight);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A caller's callback receives the bitmap even when it is null. Without a
                // callback, a null bitmap yields an empty list and nothing is shown.
                if (callback != null) {
                    LogUtil.logError("EEE", "return screen shot");
                    callback.onData(null, finalBitmap);
                } else {
                    ArrayList candidates = new ArrayList();
                    if (finalBitmap != null) {
                        CandidateData data = new CandidateData(null, finalBitmap, true);
                        data.bounds = new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
                        // The candidate index is the bitmap's hashCode, and its bounds cover the
                        // whole bitmap.
                        data.index = finalBitmap.hashCode();
                        candidates.add(data);
                    }

                    if (candidates.size() > 0) {
                        LogUtil.logError("GalnoNoService", "##########onResult to show candidata dialog");
                        // An open candidate dialog receives the list directly; otherwise the
                        // default path shows it.
                        if (GalnoNoService.this.actionHandler.isCandidateDialogShown()) {
                            GalnoNoService.this.actionHandler.sendList(candidates);
                        } else {
                            LogUtil.logError("GalnoNoService", "##########onResult to show candidata dialog2");
                            GalnoNoService.this.actionHandler.sendListDefault(candidates);
                        }
                    }
                }
            }
        });
        this.screenCapture.startCapture();
    }

    static Runnable getRefreshRunnable(GalnoNoService service) {
        return service.helperRunnable;
    }

    static void setLastDirection(GalnoNoService service, int value) {
        service.lastAction = value;
    }

    static void drawIconBitmap(GalnoNoService service, DataCallback callback, Bitmap bitmap, Rect rect) {
        service.showMultiCapture(callback, bitmap, rect);
    }

    private void resetCaptureMode() {
        try {
            // The app container is dismissed only when it was hidden by the user, is active,
            // exists and is not picking. If the dismiss throws, hiddenByUser stays set.
            if (this.hiddenByUser && this.appContainerActive && this.appContainer != null && !this.appContainer.isPickingMode()) {
                this.appContainer.dismiss(this.overlayWindowManager);
            }

            this.hiddenByUser = false;
        } catch (Exception e) {
        }

    }

    // Maps a gesture on the icon to an action code; gestures slower than 800 ms give 30.
    private int detectSwipeGesture(long startTime, int isHorizontalSwipe, int point1, int point2) {
        int gestureResult = this.bitmapCount;
        if (System.currentTimeMillis() - startTime > 800L) {
            return 30;
        } else {
            int deltaY = point2 - point1;

            // Mode 1 uses the absolute distance: under half of thumbSizePx gives 0, under
            // defaultOffset gives 1, otherwise 2. With thumbSizePx 100, a 40 px move gives 0.
            if (isHorizontalSwipe == 1) {
                int absDeltaY = Math.abs(deltaY);
                if (absDeltaY < AppConfig.thumbSizePx * 0.5F) {
                    return 0;
                } else if (absDeltaY < defaultOffset) {
                    return 1;
                } else {
                    return 2;
                }
            } else if (isHorizontalSwipe == 3) {
                // Mode 3 uses the signed distance, so any upward move (negative deltaY) is below
                // the threshold and gives 22.
                if (deltaY < downSwipeShortDistance) {
                    return 22;
                } else {
                    return 10;
                }
            } else if (isHorizontalSwipe == 2) {
                return 4;
            } else {
                // Any other mode returns bitmapCount, which dispatchAction resets to 0.
                return gestureResult;
            }
        }
    }

    static boolean isDraggingState(GalnoNoService service) {
        return service.gestureDetected;
    }

    static void setIconEnabled(GalnoNoService service, boolean value) {
        service.circleMode = value;
    }

    static boolean checkMove(GalnoNoService service, boolean value, int position) {
        return service.updateKeyboardState(value, position);
    }

    /**
     * Display.getSize reports the area available to apps, which can be smaller than the physical
     * display.
     */
    public static Point getScreenSize(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService("window");
        Display d = manager.getDefaultDisplay();
        Point p = new Point();
        d.getSize(p);
        return p;
    }

    static boolean isMainIconShown(GalnoNoService service) {
        return service.animating;
    }

    static void setLocked2(GalnoNoService service, boolean value) {
        service.animating2 = value;
    }

    static void refreshLayout(GalnoNoService service) {
        service.refreshLayout();
    }
}
