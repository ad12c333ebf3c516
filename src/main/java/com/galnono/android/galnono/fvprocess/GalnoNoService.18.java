package com.galnono.android.galnono.fvprocess;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import app.capture.CircleOverlayView;
import com.galnono.android.AppSettings;
import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.IconPositionDialog;
import com.galnono.android.galnono.QuickMoveIconDialog;
import com.galnono.android.galnono.screencapture.MultiCapturePanel;
import com.galnono.android.galnono.settings.FooGestureSetting;
import com.galnono.android.gesture.GesturePanel;
import com.galnono.android.widget.FVPrefItem;
import app.config.AppHideConfig;
import app.config.GestureConfig;
import app.gesture.GestureLib;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import app.overlay.WindowOverlayView;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.FileLogger;
import app.util2.ScreenUtils;
import app.util2.ViewDimens;

public class GalnoNoService extends LocalSocketService {
    public static boolean sServiceStarted;
    private static int sLongPressDelay;
    private static int sEdgeSwipeDistance;
    private CircleOverlayView captureOverlay;
    private int iconSizeLevel;
    private ImageView iconImage;
    // remote views when show notification
    private RemoteViews notificationViews;
    private Notification notification;
    private IconPositionDialog iconPositionDialog;
    public WindowOverlayView actionManager;
    private View panelView;
    private WindowManager.LayoutParams panelLayoutParams;
    private View floatView;
    private WindowManager.LayoutParams floatLayoutParams;
    FloatIconView floatIcon;
    private Context appContext;
    GesturePanel gesturePanel;
    ImageView backgroundImage;
    View gesturePanelContainer;
    CircleImageView circleImage;
    TextView gestureLabelText;
    WindowManager.LayoutParams containerLayoutParams;
    private FloatIconView leftIcon;
    private FloatIconView rightIcon;
    private CircleImageView avatarView;
    public FloatIconState layoutState = new FloatIconState();
    boolean gestureEnabled = false;
    boolean fromDock = false;
    /**
     * Id of the gesture currently previewed in backgroundImage; 0 when none.
     */
    int dragCount = 0;
    /**
     * True while gesturePanel is attached to the window manager by the touch listener.
     */
    boolean autoHide = false;
    private boolean circleShown = false;
    private long lastEventTime = 0L;
    Handler handler = null;
    protected boolean hiddenByUser = false;
    protected boolean active = false;
    private int iconOffsetY = 0;
    private boolean touchLocked = false;
    private boolean dragging = false;
    private int bitmapCount = 0;
    public final FVMainServiceWrapper actionHandler = new FVMainServiceWrapper(this);
    FooDaemonReceiver daemonReceiver = null;
    private ArrayList itemList = null;
    public String currentPackage = null;
    public String currentActivity = null;
    public boolean fullscreenMode = false;
    public boolean ggBackEnabled = false;
    private MultiCapturePanel capturePanel = null;
    private int lastEdge = 0;
    private boolean floatVisible = false;
    protected ActionCallback eventListener = new ActionCallback();
    private boolean inCapture = false;
    /**
     * Posted 800 ms after each down. Marks the in-app switch and refreshes icon visibility for the
     * action pending at that moment.
     */
    Runnable delayedCheckRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService.setInAppSwitch(GalnoNoService.this, true);
            GalnoNoService service = GalnoNoService.this;
            GalnoNoService.updateIconVisibilityFor(service, GalnoNoService.getPendingAction(service));
        }
    };
    /**
     * Scheduled 300 ms after a swipe is detected.
     */
    Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService.this.handleOcrResult(false, null, false, null);
        }
    };
    private CircleAppContainer appContainer = null;
    private String pendingPackage = null;
    private String lastTitle = null;
    String lastPackage = null;
    /**
     * Posted 100 ms short of the long-press delay. Marks the touch active and leaves the last 100
     * ms to deferredShowRunnable.
     */
    protected Runnable delayedShowRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService service = GalnoNoService.this;
            service.active = true;
            service.handler.postDelayed(service.deferredShowRunnable, 100L);
        }
    };
    Point capturePoint = null;
    private int iconMargin = 0;
    /**
     * A failure in either refresh is dropped. If the left one throws, the right one is not
     * refreshed in that run.
     */
    Runnable checkIconsTask = new Runnable() {
        @Override
        public void run() {
            try {
                GalnoNoService.getLeftIcon(GalnoNoService.this).refreshLayout();
                GalnoNoService.getRightIcon(GalnoNoService.this).refreshLayout();
            } catch (Exception e) {
            }
        }
    };
    private int actionCount = 0;
    public boolean isInCircleMode = false;
    private int lastEventIndex = 0;
    int keyboardFlags = 0;
    /**
     * Does nothing while the overlay view is null.
     */
    Runnable heightAdjuster = new Runnable() {
        @Override
        public void run() {
            if (GalnoNoService.getOverlayView(GalnoNoService.this) != null) {
                GalnoNoService service = GalnoNoService.this;
                GalnoNoService.onTopDetectHeightChanged(service, GalnoNoService.getOverlayView(service).getHeight());
            }
        }
    };
    PendingIntent pendingIntent = null;
    String currentApp = null;
    int downRawX = 0;
    int downRawY = 0;
    int lastRawX = 0;
    int lastRawY = 0;
    /**
     * Stroke of the current touch; emptied to abandon it.
     */
    ArrayList gesturePoints = new ArrayList<>();
    int recognizedGesture = 0;
    private boolean suspended;
    long lastTouchTime;
    boolean isMoved;
    private boolean panelVisible;
    private boolean inActiveScreen;
    int swipeDirection;
    public boolean adbConnected;
    AtomicInteger adbRequestId;

    public class FloatIconState {
        public int posX;
        public int posY;
        public int dockSide;
        public int alpha;
        public int screenWidth;
        public int screenHeight;
        private int height;
        public boolean isDocked;
        public boolean locked;
        public int savedY;
        public int tempOffsetY;
        public boolean isHidden;
        public int iconMode;
        public int defaultHeight = DisplayUtil.getStatusBarHeight(FooApp.context);
        public boolean isAnimating = false;
        public float alphaRatio = 0.5f;
        public int mode = 0;
        public int defaultSize = DisplayUtil.getStatusBarHeight(FooApp.context);
        public int offsetX = 0;
        public int offsetY = 0;
        public boolean visible = true;
        public boolean enabled = true;

        /**
         * Uses the measured height once it exceeds 10 px. Below that, a docked icon falls back to
         * defaultHeight, the status bar height, and an undocked one reports 0. Example: height 8
         * while docked gives the status bar height.
         */
        public int getEffectiveHeight() {
            int currentHeight = this.height;
            if (currentHeight > 10) {
                return currentHeight;
            }
            if (this.isDocked) {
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

    /**
     * Touch handling for the floating icon, in raw screen coordinates throughout. Every event is
     * consumed.
     */
    class FloatTouchListener implements View.OnTouchListener {
        int slotDownX;
        int slotDownY;
        int touchOffsetX = 0;
        int touchOffsetY = 0;
        int swipeMode = 0;
        int firstSwipeMode = 0;
        int hoverX = 0;
        int hoverY = 0;
        boolean circlePending = false;
        boolean capturePending = false;
        int circleX = 0;
        int circleY = 0;
        boolean isDoubleTap = false;
        int lastTrackX = 0;
        int lastTrackY = 0;
        /**
         * Index of the tracked second pointer; 0 means none, since only pointers with a nonzero
         * action index are tracked.
         */
        int secondPointerIndex = 0;
        long secondDownTime = 0L;
        boolean ignoreUntilDown = false;
        boolean needDownDispatch = false;
        boolean slotHandled = false;
        boolean touchStarted = false;
        long lastMaintenanceTime = 0L;
        long slotTouchTime = 0L;
        boolean startAtEdge = true;
        boolean circleAllowed = true;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            int rawX = (int) event.getRawX();
            int rawY = (int) event.getRawY();
            // Once a slot tap has been handed to the app container, every event up to the next
            // ACTION_DOWN is swallowed here. The rest of that touch then never moves the icon,
            // reaches the capture overlay or fires an up action.
            if (ignoreUntilDown && event.getAction() != 0) {
                return true;
            }
            ignoreUntilDown = false;
            int actionIndex = event.getActionIndex();
            if (actionIndex != 0) {
                // 5 and 6 are ACTION_POINTER_DOWN and ACTION_POINTER_UP. Only the first extra
                // pointer is tracked, since 0 marks none. It abandons the gesture stroke and hides
                // the preview, because a two-finger touch is never recognized as a drawn gesture.
                if (event.getActionMasked() == 5 && secondPointerIndex == 0) {
                    secondPointerIndex = actionIndex;
                    secondDownTime = System.currentTimeMillis();
                    gesturePoints.clear();
                    if (gestureEnabled) {
                        GesturePanel panel = gesturePanel;
                        if (panel != null) {
                            panel.clear(false);
                            gesturePanelContainer.setVisibility(View.GONE);
                        }
                    }
                } else if (event.getActionMasked() == 6 && actionIndex == secondPointerIndex
                        && GalnoNoService.getCaptureOverlay(GalnoNoService.this).hasSelection()) {
                    // a quick tap of the second finger ends the circle selection
                    if (System.currentTimeMillis() - secondDownTime < 500L) {
                        if (GalnoNoService.getCaptureOverlay(GalnoNoService.this) != null
                                && GalnoNoService.getCaptureOverlay(GalnoNoService.this).hasSelection()
                                && !GalnoNoService.getCaptureOverlay(GalnoNoService.this)
                                .isRectConfirmed(GalnoNoService.getCaptureOverlay(GalnoNoService.this).getRect())) {
                            WindowOverlayView overlay = actionManager;
                        }
                        handler.removeCallbacks(refreshCircleRunnable);
                        circlePending = false;
                        dragEndRunnable.run();
                        WindowOverlayView overlay = actionManager;
                        isDoubleTap = true;
                        GalnoNoService.setCircleActive(GalnoNoService.this, false);
                        GalnoNoService.this.onTwoFingerTap();
                    }
                    // Reset on any pointer-up of the tracked pointer, quick or not, so the next
                    // extra finger is tracked again.
                    secondPointerIndex = 0;
                }
                if (hiddenByUser && GalnoNoService.isAppContainerShown(GalnoNoService.this)) {
                    if (event.getActionMasked() == 5) {
                        // getX(index) is relative to the view. Adding rawX - getX(), the view's
                        // screen offset taken from the primary pointer, turns it into screen
                        // coordinates. Example: rawX 120 with getX 20 puts the view at 100, so a
                        // second pointer at getX 50 maps to 150.
                        slotDownX = (int) event.getX(actionIndex) + rawX - (int) event.getX();
                        slotDownY = (int) event.getY(actionIndex) + rawY - (int) event.getY();
                        slotTouchTime = System.currentTimeMillis();
                        GalnoNoService.getAppContainer(GalnoNoService.this).simulateTouch(slotDownX, slotDownY, 0);
                    } else if (event.getActionMasked() == 6) {
                        int pointerX = (int) event.getX(actionIndex) + rawX - (int) event.getX();
                        int pointerY = (int) event.getY(actionIndex) + rawY - (int) event.getY();
                        // Counts as a tap only if lifted within 500 ms and within touch slop of
                        // its own down point on both axes. Anything else is passed through as a
                        // plain up.
                        if (System.currentTimeMillis() - slotTouchTime < 500L
                                && Math.abs(pointerX - slotDownX) < ViewDimens.getTouchSlop()
                                && Math.abs(pointerY - slotDownY) < ViewDimens.getTouchSlop()) {
                            int slot = GalnoNoService.getAppContainer(GalnoNoService.this).findTouchedSlot(slotDownX, slotDownY);
                            if (GalnoNoService.isSearchLocked(GalnoNoService.this, slot) && slot != 137) {
                                slotHandled = true;
                                GalnoNoService.onFloatIconReady(GalnoNoService.this);
                                ignoreUntilDown = true;
                                floatIcon.endDragging(true);
                            }
                            // The search lock is held only around the simulated up, then released.
                            GalnoNoService.getAppContainer(GalnoNoService.this).setSearchLocked(true);
                            GalnoNoService.getAppContainer(GalnoNoService.this).simulateTouch(pointerX, pointerY, 1);
                            GalnoNoService.getAppContainer(GalnoNoService.this).setSearchLocked(false);
                        } else {
                            GalnoNoService.getAppContainer(GalnoNoService.this).simulateTouch(pointerX, pointerY, 1);
                        }
                    }
                }
            }
            touchHandled:
            {
                // action is getAction() with the pointer index bits kept, so pointer-down and
                // pointer-up events never equal 0 to 3. They skip both the move and the up
                // handling through the break below and only reach the capture overlay.
                if (action != 0) {
                    if (action != 1) {
                        if (action == 2) {
                            // A focused icon follows the finger directly. This branch returns
                            // before lastRawX/Y are updated below, and ACTION_DOWN sets them to
                            // the down position. The x passed is therefore the finger less the
                            // grab point: finger at 300, grabbed 20 px in, offsetX 0 gives 280.
                            if (floatIcon.isFocused() && !slotHandled) {
                                floatIcon.moveTo(lastRawX + rawX - downRawX - touchOffsetX - layoutState.offsetX,
                                        lastRawY + rawY - downRawY - touchOffsetY, false);
                                gesturePoints.clear();
                                if (gestureEnabled && gesturePanel != null && GestureLib.forType(1).getUserCount() > 0) {
                                    gesturePanel.clear(false);
                                    gesturePanelContainer.setVisibility(View.GONE);
                                }
                                return true;
                            }
                            if (event.getPointerCount() > 1) {
                                if (hiddenByUser && GalnoNoService.isAppContainerShown(GalnoNoService.this)) {
                                    int pointerX = (int) event.getX(1) + rawX - (int) event.getX();
                                    int pointerY = (int) event.getY(1) + rawY - (int) event.getY();
                                    if (GalnoNoService.getAppContainer(GalnoNoService.this) != null) {
                                        GalnoNoService.getAppContainer(GalnoNoService.this).simulateTouch(pointerX, pointerY, 2);
                                    }
                                }
                            }
                            // Tracking, swipe detection and circle selection run only when no slot
                            // tap was taken and the app is not in front. Otherwise the move is
                            // consumed at the return below and never reaches the capture overlay.
                            if (!slotHandled && !GalnoNoService.isAppInForeground(GalnoNoService.this)) {
                                int moveX = rawX - touchOffsetX;
                                int moveY = rawY - touchOffsetY;
                                int stepX = Math.abs(rawX - lastRawX);
                                int stepY = Math.abs(rawY - lastRawY);
                                // An empty list means this touch's stroke was abandoned, by a
                                // second finger or a focused drag, so no points are collected
                                // again until the next down.
                                if (!gesturePoints.isEmpty()) {
                                    float pointX;
                                    float pointY;
                                    gesturePoints.add(new GesturePoint(pointX = rawX, pointY = rawY,
                                            System.currentTimeMillis()));
                                    if (gestureEnabled && gesturePanel != null && GestureLib.forType(1).getUserCount() > 0) {
                                        MotionEvent moveEvent = MotionEvent.obtain(event.getDownTime(),
                                                event.getDownTime(), event.getAction(), pointX, pointY, 0);
                                        gesturePanel.dispatchTouchEvent(moveEvent);
                                        moveEvent.recycle();
                                        Gesture gesture = new Gesture();
                                        gesture.addStroke(new GestureStroke(gesturePoints));
                                        GestureLib gestureLib = GestureLib.forType(1);
                                        int gestureId = gestureLib.recognizeId(gesture, true);
                                        if (gestureId > 0) {
                                            gesturePanelContainer.setVisibility(View.VISIBLE);
                                            // dragCount holds the id currently previewed, so the
                                            // preview bitmap is rendered only when the match
                                            // changes. -65536 is opaque red as an ARGB int.
                                            if (gestureId != dragCount) {
                                                Bitmap bitmap = GestureLib.renderGesture(gestureLib.getGesture(gestureId),
                                                        backgroundImage.getWidth(), backgroundImage.getHeight(),
                                                        ViewDimens.dp(10), -65536, true);
                                                backgroundImage.setImageBitmap(bitmap);
                                                dragCount = gestureId;
                                                FVPrefItem item = new FVPrefItem(GalnoNoService.this);
                                                item.setViews(gestureLabelText, circleImage);
                                                int actionId = gestureLib.normalizeId(gestureId);
                                                FooGestureSetting.bindGestureItem(item, actionId, GestureConfig.findItem(actionId), null);
                                            }
                                        } else {
                                            // With no match, the preview is cleared once and the
                                            // default item shown. The container stays visible only
                                            // when fromDock.
                                            if (dragCount != 0) {
                                                backgroundImage.setImageBitmap(null);
                                                FVPrefItem item = new FVPrefItem(GalnoNoService.this);
                                                item.setViews(gestureLabelText, circleImage);
                                                FooGestureSetting.bindGestureItem(item, 0, GestureConfig.defaultItem, null);
                                                dragCount = 0;
                                                gesturePanelContainer.setVisibility(fromDock ? View.VISIBLE : View.GONE);
                                            }
                                        }
                                    }
                                }
                                // The swipe direction is detected at most once per touch and kept
                                // until the next down. When found, the pending show callbacks are
                                // cancelled and closeRunnable fires 300 ms later.
                                if (swipeMode == 0) {
                                    if ((swipeMode = GalnoNoService.this.detectSwipe(downRawX, downRawY, rawX, rawY, startAtEdge)) != 0) {
                                        if (!hiddenByUser) {
                                            handler.removeCallbacks(deferredShowRunnable);
                                            handler.removeCallbacks(delayedShowRunnable);
                                            handler.postDelayed(closeRunnable, 300L);
                                        }
                                    } else {
                                        // While the finger stays over the icon, each move of 3 px
                                        // or more from the last hover point restarts the 100 ms
                                        // deferred show, so it fires only after the finger rests.
                                        // hoverX/Y of 0,0 means unset; both are reset on every
                                        // down.
                                        if (!hiddenByUser && active) {
                                            if (GalnoNoService.isInsideIcon(GalnoNoService.this, downRawX, downRawY, rawX, rawY)) {
                                                if (hoverX == 0 && hoverY == 0) {
                                                    hoverX = rawX;
                                                    hoverY = rawY;
                                                }
                                                int dx = Math.abs(rawX - hoverX);
                                                int dy = Math.abs(rawY - hoverY);
                                                if (dx >= 3 || dy >= 3) {
                                                    handler.removeCallbacks(deferredShowRunnable);
                                                    handler.postDelayed(deferredShowRunnable, 100L);
                                                    hoverX = rawX;
                                                    hoverY = rawY;
                                                }
                                            } else {
                                                handler.removeCallbacks(deferredShowRunnable);
                                            }
                                        }
                                    }
                                }
                                // Latches the first nonzero direction for the rest of the touch;
                                // circle selection below needs it.
                                if (firstSwipeMode == 0) {
                                    firstSwipeMode = swipeMode;
                                }
                                // Only mode 1 uses the X axis; every other mode, including 0, uses
                                // Y.
                                boolean horizontal = swipeMode == 1;
                                if (hiddenByUser) {
                                    if (GalnoNoService.isAppContainerShown(GalnoNoService.this)) {
                                        GalnoNoService.getAppContainer(GalnoNoService.this).hoverAt(rawX, rawY);
                                    }
                                } else {
                                    long downTime = GalnoNoService.getTouchDownTime(GalnoNoService.this);
                                    int mode = swipeMode;
                                    int start;
                                    int offset;
                                    if (horizontal) {
                                        start = downRawX;
                                        offset = touchOffsetX;
                                    } else {
                                        start = downRawY;
                                        offset = touchOffsetY;
                                    }
                                    // The start is the icon's edge at down rather than the finger.
                                    // Example: downRawY 500 grabbed 30 px in gives 470, compared
                                    // against moveY = rawY - 30.
                                    GalnoNoService.setPendingAction(GalnoNoService.this,
                                            GalnoNoService.computeSwipeAction(GalnoNoService.this, downTime, mode,
                                                    start - offset, horizontal ? moveX : moveY));
                                }
                                FloatIconView icon = floatIcon;
                                int targetX = icon.getTargetX(false) + rawX;
                                icon.moveTo(targetX - downRawX, layoutState.posY + rawY - downRawY, false);
                                if (GalnoNoService.isGuideViewReady(GalnoNoService.this)) {
                                    GalnoNoService.getGuideView(GalnoNoService.this)
                                            .updateHighlight(GalnoNoService.getCaptureOverlay(GalnoNoService.this) != null
                                            ? GalnoNoService.getCaptureOverlay(GalnoNoService.this).hasSelection() : false);
                                }
                                if (!hiddenByUser && firstSwipeMode != 0 && circleAllowed && CircleOverlayView.isAvailable()) {
                                    GalnoNoService.setCircleRecoPanel(GalnoNoService.this,
                                            GalnoNoService.getMainIconHelper(GalnoNoService.this));
                                    if (!GalnoNoService.getCaptureOverlay(GalnoNoService.this).hasSelection()) {
                                        // Dwell detection: steps under 40 px between events count
                                        // as slow. Moving more than 3 dp from the last anchor
                                        // restarts refreshCircleRunnable, 400 ms normally or 1000
                                        // ms right after a two-finger tap. A faster step cancels a
                                        // pending one.
                                        if (stepX < 40 && stepY < 40) {
                                            if (Math.abs(circleX - rawX) > ViewDimens.dp(3) || Math.abs(circleY - rawY) > ViewDimens.dp(3)) {
                                                handler.removeCallbacks(refreshCircleRunnable);
                                                handler.postDelayed(refreshCircleRunnable, isDoubleTap ? 1000L : 400L);
                                                circleX = rawX;
                                                circleY = rawY;
                                                isDoubleTap = false;
                                                circlePending = true;
                                            }
                                        } else if (circlePending) {
                                            handler.removeCallbacks(refreshCircleRunnable);
                                            circlePending = false;
                                        }
                                        Point point = GalnoNoService.getScreenPoint(GalnoNoService.this, rawX, rawY);
                                        GalnoNoService.getCaptureOverlay(GalnoNoService.this).setPointer(point.x, point.y);
                                        GalnoNoService.updatePosition(GalnoNoService.this, point);
                                        WindowOverlayView overlay = actionManager;
                                        lastTrackX = rawX;
                                        lastTrackY = rawY;
                                    } else {
                                        // With a selection wider or taller than 20 px, small moves
                                        // re-arm dragEndRunnable 300 ms out with the current
                                        // point. A small move is over 1 px since the last event
                                        // but within 15 px of the last tracked point; a larger
                                        // jump cancels it.
                                        Rect maxRect = GalnoNoService.getCaptureOverlay(GalnoNoService.this).getMaxRect();
                                        if (maxRect.width() > 20 || maxRect.height() > 20) {
                                            if (Math.abs(rawX - lastTrackX) < 15 && Math.abs(rawY - lastTrackY) < 15) {
                                                if (Math.abs(rawX - lastRawX) > 1 || Math.abs(rawY - lastRawY) > 1) {
                                                    capturePoint = GalnoNoService.getScreenPoint(GalnoNoService.this, rawX, rawY);
                                                    handler.removeCallbacks(dragEndRunnable);
                                                    handler.postDelayed(dragEndRunnable, 300L);
                                                    capturePending = true;
                                                }
                                            } else if (capturePending) {
                                                handler.removeCallbacks(dragEndRunnable);
                                                capturePending = false;
                                            }
                                        }
                                    }
                                }
                                lastRawX = rawX;
                                lastRawY = rawY;
                                break touchHandled;
                            }
                            return true;
                        }
                        if (action != 3) {
                            break touchHandled;
                        }
                    }
                    // Shared by ACTION_UP and ACTION_CANCEL.
                    floatIcon.exitFullScreen();
                    if (gestureEnabled && gesturePanel != null && GestureLib.forType(1).getUserCount() > 0) {
                        MotionEvent upEvent = MotionEvent.obtain(event.getDownTime(), event.getDownTime(),
                                event.getAction(), rawX, rawY, 0);
                        gesturePanel.dispatchTouchEvent(upEvent);
                        upEvent.recycle();
                        gesturePanel.clear(false);
                        gesturePanelContainer.setVisibility(View.GONE);
                        // The gesture panel is taken out of the window on every up while attached;
                        // autoHide false marks it detached.
                        AndroidUtils.removeView(GalnoNoService.getWindowManager(GalnoNoService.this), gesturePanel);
                        autoHide = false;
                    }
                    isDoubleTap = false;
                    secondPointerIndex = 0;
                    WindowOverlayView overlay = actionManager;
                    // A temporary vertical offset is undone 100 ms after release, restoring savedY
                    // and collapsing both side icons, except in circle mode.
                    if (layoutState.tempOffsetY != 0 && !isInCircleMode) {
                        FooApp.uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GalnoNoService service = GalnoNoService.this;
                                FloatIconState state = service.layoutState;
                                state.posY = state.savedY;
                                state.tempOffsetY = 0;
                                GalnoNoService.updateIconSide(service, service.floatIcon.isLeftSide());
                                GalnoNoService.getLeftIcon(GalnoNoService.this).setExpanded(false);
                                GalnoNoService.getRightIcon(GalnoNoService.this).setExpanded(false);
                            }
                        }, 100L);
                    }
                    // Ends a focused drag by committing the position, unless a slot tap already
                    // handled the touch. No up action is dispatched in either case.
                    if (floatIcon.isFocused()) {
                        if (slotHandled) {
                            return true;
                        }
                        GalnoNoService.updateDisplayPosition(GalnoNoService.this, 3, true);
                        return true;
                    }
                    // Runs at most once per 5 minutes (300000 ms), measured between down times.
                    // lastMaintenanceTime starts at 0, so the first up runs it. The idle
                    // maintenance itself waits 2 s on the work thread.
                    if (GalnoNoService.getTouchDownTime(GalnoNoService.this) - lastMaintenanceTime > 300000L) {
                        lastMaintenanceTime = GalnoNoService.getTouchDownTime(GalnoNoService.this);
                        GalnoNoService.updateCircleState(GalnoNoService.this);
                        FooApp.workHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AndroidUtils.runIdleMaintenance();
                            }
                        }, 2000L);
                    }
                    // Actions 23 and 44 are consumed here and cleared, so they never reach
                    // onAction. The tap check below can still replace the 0.
                    if (GalnoNoService.getPendingAction(GalnoNoService.this) == 23) {
                        GalnoNoService.setPendingAction(GalnoNoService.this, 0);
                        GalnoNoService.refreshGesturePanel(GalnoNoService.this);
                    }
                    if (GalnoNoService.getPendingAction(GalnoNoService.this) == 44) {
                        GalnoNoService.setPendingAction(GalnoNoService.this, 0);
                        GalnoNoService.getAppContainer(GalnoNoService.this).collapse();
                    }
                    GalnoNoService.setTouchUpTime(GalnoNoService.this, System.currentTimeMillis());
                    // The tap slop is widened to the edge swipe threshold when the icon sits at
                    // its edge and either a hide option is set or the finger moved toward the
                    // icon's own side. A short push into the edge then still counts as a tap.
                    int tapSlop = ViewDimens.getTouchSlop();
                    FloatIconState state = layoutState;
                    boolean atEdge = FloatIconView.isAtScreenEdge(state.iconMode, state.screenWidth, state.dockSide);
                    if (GalnoNoService.isEdgeSwipeEnabled(GalnoNoService.this) && atEdge
                            && (AppHideConfig.isValidHideOption(GalnoNoService.this.getHideOptions())
                            || floatIcon.isLeftSide() && rawX <= downRawX
                            || !floatIcon.isLeftSide() && rawX >= downRawX)) {
                        tapSlop = GalnoNoService.getEdgeSwipeThreshold();
                    }
                    // Tap: not cancelled, pending action not 20, under 500 ms and within slop on
                    // both axes. It becomes 9, or 0 while hiddenByUser.
                    if (action != 3 && GalnoNoService.getPendingAction(GalnoNoService.this) != 20
                            && GalnoNoService.getTouchUpTime(GalnoNoService.this) - GalnoNoService.getTouchDownTime(GalnoNoService.this) < 500L
                            && Math.abs(rawX - downRawX) < tapSlop
                            && Math.abs(rawY - downRawY) < tapSlop) {
                        GalnoNoService.setPendingAction(GalnoNoService.this, !hiddenByUser ? 9 : 0);
                    } else if (GalnoNoService.isEdgeSwipeEnabled(GalnoNoService.this)
                            && GalnoNoService.getPendingAction(GalnoNoService.this) == 0
                            && GalnoNoService.getTouchUpTime(GalnoNoService.this) - GalnoNoService.getTouchDownTime(GalnoNoService.this) < 500L) {
                        // a quick swipe away from the docked edge
                        float distanceX = Math.abs(rawX - downRawX);
                        // Needs horizontal travel of at least 0.445 times the vertical and beyond
                        // the threshold; dy 100 needs dx 44.5 or more. A swipe toward the icon's
                        // own edge always gives 15; any other direction needs a valid hide option.
                        if (distanceX >= (float) Math.abs(rawY - downRawY) * 0.445
                                && distanceX > GalnoNoService.getEdgeSwipeThreshold() && atEdge) {
                            int hideOptions = GalnoNoService.this.getHideOptions();
                            if (rawX <= downRawX || floatIcon.isLeftSide()) {
                                if (rawX < downRawX && floatIcon.isLeftSide() || AppHideConfig.isValidHideOption(hideOptions)) {
                                    GalnoNoService.setPendingAction(GalnoNoService.this, 15);
                                }
                            } else {
                                GalnoNoService.setPendingAction(GalnoNoService.this, 15);
                            }
                        }
                    }
                    // A cancelled touch always dispatches 0.
                    int upAction;
                    if (action != 3) {
                        upAction = GalnoNoService.getPendingAction(GalnoNoService.this);
                    } else {
                        upAction = 0;
                    }
                    // The up point closes the stroke. Recognition runs only for pending actions 1,
                    // 2, 4, 10 and 22, or 30 when gestures are allowed; any other action discards
                    // the stroke. A match replaces the action with 6 and stores the id. A negative
                    // result drops it to 0 except for 30, and a result of 0 leaves the action as
                    // it was.
                    if (!gesturePoints.isEmpty()) {
                        gesturePoints.add(new GesturePoint(rawX, rawY, System.currentTimeMillis()));
                        if (upAction == 30) {
                            WindowOverlayView overlayRef = actionManager;
                        }
                        if (upAction != 1 && upAction != 2 && upAction != 4 && upAction != 10 && upAction != 22
                                && (upAction != 30 || !AndroidUtils.isGestureAllowed(null))) {
                            gesturePoints.clear();
                            if (gestureEnabled) {
                                gesturePanelContainer.setVisibility(View.GONE);
                            }
                        } else {
                            Gesture gesture = new Gesture();
                            gesture.addStroke(new GestureStroke(gesturePoints));
                            int gestureId = GestureLib.forType(1).recognize(gesture);
                            if (gestureId > 0) {
                                recognizedGesture = gestureId;
                                upAction = 6;
                            } else if (gestureId < 0 && upAction != 30) {
                                recognizedGesture = 0;
                                upAction = 0;
                            }
                        }
                    }
                    // Dispatches the up action once per up or cancel.
                    GalnoNoService.getTouchState(GalnoNoService.this).onAction(upAction);
                } else {
                    // Remembers where inside the view the finger landed; moves subtract it so the
                    // icon keeps that grab point.
                    touchOffsetX = (int) event.getX();
                    touchOffsetY = (int) event.getY();
                    gesturePoints.clear();
                    if (gestureEnabled && gesturePanel != null && GestureLib.forType(1).getUserCount() > 0) {
                        gesturePanel.clear(false);
                        gesturePanelContainer.setVisibility(fromDock ? View.VISIBLE : View.GONE);
                        backgroundImage.setImageBitmap(null);
                        FVPrefItem item = new FVPrefItem(GalnoNoService.this);
                        item.setViews(gestureLabelText, circleImage);
                        FooGestureSetting.bindGestureItem(item, 0, GestureConfig.defaultItem, null);
                        // autoHide is true while the panel is still attached from an earlier
                        // touch. Removing it first keeps it from being added twice.
                        if (autoHide) {
                            AndroidUtils.removeView(GalnoNoService.getWindowManager(GalnoNoService.this), gesturePanel);
                        }
                        WindowManager manager = GalnoNoService.getWindowManager(GalnoNoService.this);
                        AndroidUtils.addView(manager, gesturePanel, containerLayoutParams);
                        autoHide = true;
                        MotionEvent downEvent = MotionEvent.obtain(event.getDownTime(), event.getDownTime(),
                                event.getAction(), rawX, rawY, 0);
                        gesturePanel.dispatchTouchEvent(downEvent);
                        downEvent.recycle();
                    }
                    downRawX = rawX;
                    downRawY = rawY;
                    lastRawX = rawX;
                    lastRawY = rawY;
                    circleX = 0;
                    hoverX = 0;
                    circleY = 0;
                    hoverY = 0;
                    GalnoNoService.setTouchDownTime(GalnoNoService.this, System.currentTimeMillis());
                    // The stroke starts at the down point with the same timestamp as the touch.
                    gesturePoints.add(new GesturePoint(rawX, rawY, GalnoNoService.getTouchDownTime(GalnoNoService.this)));
                    swipeMode = 0;
                    firstSwipeMode = 0;
                    hiddenByUser = false;
                    active = false;
                    GalnoNoService.setPendingAction(GalnoNoService.this, 0);
                    slotHandled = false;
                    touchStarted = true;
                    GalnoNoService.setSelectionLocked(GalnoNoService.this, false);
                    GalnoNoService.setCaptureStarted(GalnoNoService.this, false);
                    GalnoNoService.setQuickMoveHandled(GalnoNoService.this, false);
                    GalnoNoService.setCircleActive(GalnoNoService.this, false);
                    handler.removeCallbacks(GalnoNoService.getHideRunnable(GalnoNoService.this));
                    // Decided once per touch: circle selection stays off for the whole touch if
                    // the keyguard is locked.
                    circleAllowed = !ScreenUtils.isKeyguardLocked();
                    // A focused icon only stops checkIconsTask. Timers, the capture reset and the
                    // overlay dispatch below are all skipped for this down.
                    if (floatIcon.isFocused()) {
                        FooApp.uiHandler.removeCallbacks(checkIconsTask);
                        return true;
                    }
                    FloatIconView icon = floatIcon;
                    icon.moveTo(icon.getTargetX(false), layoutState.posY, false);
                    // needDownDispatch makes the first event that reaches a shown capture overlay
                    // arrive there as a synthetic down. If the overlay is not shown yet, the flag
                    // waits for a later event.
                    if (CircleOverlayView.isAvailable()) {
                        needDownDispatch = true;
                        handler.removeCallbacks(refreshCircleRunnable);
                        handler.removeCallbacks(dragEndRunnable);
                        capturePoint = null;
                        dragEndRunnable.run();
                    }
                    GalnoNoService.setInAppSwitch(GalnoNoService.this, false);
                    handler.postDelayed(delayedCheckRunnable, 800L);
                    // delayedShowRunnable waits 100 ms more before deferredShowRunnable, so the
                    // total equals getLongPressDelay(). With 500 ms that is 400 + 100.
                    handler.postDelayed(delayedShowRunnable, GalnoNoService.getLongPressDelay() - 100);
                    actionHandler.onIconTouchDown();
                    if (!GalnoNoService.isGuideViewReady(GalnoNoService.this)) {
                        GalnoNoService.clearCurrentView(GalnoNoService.this);
                    }
                    // Cancels any queued refresh and runs it synchronously instead.
                    handler.removeCallbacks(GalnoNoService.getRefreshRunnable(GalnoNoService.this));
                    GalnoNoService.getRefreshRunnable(GalnoNoService.this).run();
                    currentApp = null;
                    if (ggBackEnabled || actionHandler.isPackageTrackingNeeded()) {
                        FooApp.workHandler.post(GalnoNoService.getPackageRunnable(GalnoNoService.this));
                    }
                    FloatIconState state = layoutState;
                    // Edge state is taken at down and passed to detectSwipe for the whole touch.
                    startAtEdge = FloatIconView.isAtScreenEdge(state.iconMode, state.screenWidth, state.dockSide);
                }
            }
            // Every event that did not return above reaches here, including pointer events.
            // Coordinates are converted with getScreenPoint before dispatch.
            if (GalnoNoService.getCaptureOverlay(GalnoNoService.this) != null
                    && GalnoNoService.getCaptureOverlay(GalnoNoService.this).isShown()) {
                Point point = GalnoNoService.getScreenPoint(GalnoNoService.this, rawX, rawY);
                if (needDownDispatch) {
                    MotionEvent downEvent = MotionEvent.obtain(event.getDownTime(), event.getDownTime(), 0, point.x,
                            point.y, 0);
                    GalnoNoService.getCaptureOverlay(GalnoNoService.this).dispatchTouchEvent(downEvent);
                    needDownDispatch = false;
                    downEvent.recycle();
                }
                WindowOverlayView overlay = actionManager;
                boolean skipCapture;
                // Only up or cancel can skip capture. Even then, with keep-in-place on and no
                // quick move, it is not skipped. Otherwise it is skipped exactly when a quick move
                // is in progress.
                if (action != 1 && action != 3
                        || !GalnoNoService.isQuickMoving(GalnoNoService.this) && GalnoNoService.isKeepInPlace(GalnoNoService.this)) {
                    skipCapture = false;
                } else {
                    FileLogger.log("handle Text " + action);
                    skipCapture = GalnoNoService.isQuickMoving(GalnoNoService.this);
                    if (skipCapture) {
                        GalnoNoService.setQuickMoveHandled(GalnoNoService.this, true);
                    }
                }
                MotionEvent overlayEvent = MotionEvent.obtain(event.getDownTime(), event.getDownTime(), event.getAction(),
                        point.x, point.y, 0);
                // On release, an unconfirmed rectangle resets CaptureTracker and skips capture for
                // this dispatch.
                if (overlayEvent.getAction() == 1 || overlayEvent.getAction() == 3) {
                    if (!skipCapture && GalnoNoService.isGuideViewReady(GalnoNoService.this)) {
                        GalnoNoService.getGuideView(GalnoNoService.this).onTouchEnd();
                    }
                    if (!GalnoNoService.getCaptureOverlay(GalnoNoService.this)
                            .isRectConfirmed(GalnoNoService.getCaptureOverlay(GalnoNoService.this).getRect())) {
                        CaptureTracker.reset();
                        skipCapture = true;
                    }
                }
                // Capture is disabled only around this one dispatch and turned back on after it.
                if (skipCapture) {
                    GalnoNoService.getCaptureOverlay(GalnoNoService.this).setScreenCaptureEnable(false);
                }
                GalnoNoService.getCaptureOverlay(GalnoNoService.this).dispatchTouchEvent(overlayEvent);
                overlayEvent.recycle();
                if (skipCapture) {
                    GalnoNoService.getCaptureOverlay(GalnoNoService.this).setScreenCaptureEnable(true);
                    if (GalnoNoService.isQuickMoving(GalnoNoService.this)) {
                        // iconY is read before the dialog opens, so confirming restores that
                        // height. Confirm applies it only when quickMoveIcon is on; otherwise it
                        // opens that setting.
                        if (AppSettings.getInstance().getBoolean("quickMoveHintDlg", true)) {
                            floatIcon.getLayoutParamsX();
                            int iconY = floatIcon.getLayoutParamsY();
                            GalnoNoService.this.dismissDragHint();
                            QuickMoveIconDialog dialog = new QuickMoveIconDialog(GalnoNoService.this, null);
                            dialog.setDefaultNegativeButton();
                            dialog.setPositiveButton(com.galnono.android.galnono.fvvideoplayer.R.string.button_confirm,
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View clickedView) {
                                    dialog.dismiss();
                                    if (AppSettings.getInstance().getBoolean("quickMoveIcon", true)) {
                                        floatIcon.getLayoutParams().y = iconY;
                                        GalnoNoService.updateDisplayPosition(GalnoNoService.this, 3, false);
                                        return;
                                    }
                                    actionHandler.showSettingItem("quickMoveIcon");
                                }
                            });
                            dialog.show();
                        } else {
                            GalnoNoService.updateDisplayPosition(GalnoNoService.this, 3, false);
                        }
                        GalnoNoService.setCircleActive(GalnoNoService.this, false);
                        GalnoNoService.updateIconVisibilityFor(GalnoNoService.this, 0);
                    } else {
                        GalnoNoService.this.dismissDragHint();
                    }
                }
            } else if ((action == 1 || action == 3) && GalnoNoService.isGuideViewReady(GalnoNoService.this)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        GalnoNoService.getGuideView(GalnoNoService.this).refresh();
                    }
                });
            }
            // Every event is consumed.
            return true;
        }
    }
}
