package com.galnono.android.galnono.fvprocess;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import accessibility.input.ActionList;
import callback.DataCallback;
import callback.ResultListener;
import com.galnono.android.AppContext;
import com.galnono.android.LocalSocketService;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.GalnoNoCallbacks;
import com.galnono.android.gesture.GesturePanel;
import app.overlay.WindowOverlayView;
import app.capture.CircleOverlayView;
import app.util2.BinaryBundle;
import app.util2.LogUtil;

import java.util.List;

public class GalnoNoService extends LocalSocketService {
    private static int defaultOffset;
    private static int idleTimeout;
    private CircleOverlayView circleController;
    public WindowOverlayView actionManager;
    private Runnable clearRunnable;
    GesturePanel gesturePanel;
    private CircleImageView avatarView;
    FloatIconView floatIcon;
    CircleImageView circleImage;
    public FloatIconState layoutState = new FloatIconState();
    Handler handler = null;
    protected boolean hiddenByUser = false;
    protected boolean active = false;
    private boolean isDragging = false;
    private int dockOffset = 12;
    public final com.galnono.android.galnono.fvprocess.FVMainServiceWrapper actionHandler = new com.galnono.android.galnono.fvprocess.FVMainServiceWrapper(this);
    public String currentActivity = null;
    public boolean fullscreenMode = false;
    protected boolean isShowingMenu = false;
    /**
     * The long-press flag is set before the pending mode is applied, so the mode change already
     * sees the press as long.
     */
    Runnable delayedCheckRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService.setLongPressTriggered(GalnoNoService.this, true);
            GalnoNoService.updateTouchMode(GalnoNoService.this, GalnoNoService.getPendingMode(GalnoNoService.this));
        }
    };
    Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService.this.handleOcrResult(false, null, false, null);
        }
    };
    private CircleAppContainer appContainer = null;
    /**
     * This is a two-stage show: mark the service active now, then run deferredShowRunnable 100 ms
     * later. Removing both runnables cancels either stage.
     */
    protected Runnable delayedShowRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService galnoNoService = GalnoNoService.this;
            galnoNoService.active = true;
            galnoNoService.handler.postDelayed(galnoNoService.deferredShowRunnable, 100);
        }
    };
    private int lastEventIndex = 0;
    Runnable heightAdjuster = new Runnable() {
        @Override
        public void run() {
            // Fetched twice and null-checked, because the overlay view may not exist when this
            // runs.
            if (GalnoNoService.getOverlayView(GalnoNoService.this) != null) {
                GalnoNoService.onTopDetectHeightChanged(GalnoNoService.this, GalnoNoService.getOverlayView(GalnoNoService.this).getHeight());
            }
        }
    };
    boolean clipMonitorEnabled;
    private Context appContext;
    private WindowManager.LayoutParams backgroundLayoutParams;
    private RemoteViews notificationViews;
    long delayStartTime = 0;
    String currentApp = null;
    public boolean forceHidden = false;
    private boolean gestureDetected;
    private Runnable hideRunnable;
    public boolean adbConnected;

    class floatTouch implements View.OnTouchListener {
        int downOffsetX = 0, downOffsetY = 0;
        int multiTouchMode = 0;
        int gestureMode = 0;
        int firstTouchX = 0, firstTouchY = 0;
        boolean isMoved = false;
        boolean isLongPress = false;
        int lastX = 0, lastY = 0;
        boolean isDoubleTap = false;
        int lastRawX = 0, lastRawY = 0;
        int activeId = 0;
        long downTime = 0;
        boolean consumed = false;
        boolean cancelled = false;
        boolean handled = false;
        boolean isHandled = false;

        long lastTapMillis = 0;
        long lastMoveMillis = 0;

        int downX, downY;
        boolean enabledX = true;
        boolean enabledY = true;

        public boolean isTouchHandled() {
            return isHandled;
        }

        public void onTouchUp(int mode) {
            isHandled = false;
            // A lifted finger cancels every pending show, long-press check and close, including
            // both stages of the delayed show.
            handler.removeCallbacks(deferredShowRunnable);
            handler.removeCallbacks(delayedShowRunnable);
            handler.removeCallbacks(delayedCheckRunnable);
            handler.removeCallbacks(closeRunnable);
            updateTouchMode(GalnoNoService.this, 0);
            WindowOverlayView om = actionManager;
            // Read into a local so the action posted below gets the hidden state as it was at
            // touch-up.
            boolean wasHidden = GalnoNoService.this.hiddenByUser;
            GalnoNoService.resetTouchState(GalnoNoService.this);
            // Taps are dispatched only while the circle overlay is absent or not on screen.
            if (getCircleOverlay(GalnoNoService.this) == null || !getCircleOverlay(GalnoNoService.this).isShown()) {
                // A quick tap (mode 9) either starts a pending double click or completes one
                if (mode == 9 && isDoubleClickEnabled(GalnoNoService.this) && GalnoNoService.getTouchUpTime(GalnoNoService.this) - GalnoNoService.getTouchDownTime(GalnoNoService.this)
                        < 150) {
                    GalnoNoService.setTapCount(GalnoNoService.this, 0);
                    // A zero delayStartTime means no first tap is pending. The single-click
                    // runnable fires after the double-click window unless a second quick tap
                    // arrives first and dispatches action 28 instead.
                    if (GalnoNoService.this.delayStartTime == 0) {
                        handler.postDelayed(getSingleClickRunnable(GalnoNoService.this), getDoubleClickTime());
                        LogUtil.logDebug("EEE", "db click time :" + getDoubleClickTime());
                        GalnoNoService.this.onFirstTap();
                        GalnoNoService.this.delayStartTime = System.currentTimeMillis();
                    } else {
                        GalnoNoService.this.delayStartTime = 0;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                GalnoNoService.handleTouchAction(GalnoNoService.this, 28, false);
                            }
                        });
                    }
                } else {
                    // Non-quick releases act only while the float icon is not INVISIBLE. Clearing
                    // delayStartTime inside the runnable makes the next quick tap start a fresh
                    // pair.
                    if (GalnoNoService.this.floatIcon.getVisibility() != View.INVISIBLE)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                GalnoNoService.this.delayStartTime = 0;
                                GalnoNoService.handleTouchAction(GalnoNoService.this, mode, wasHidden);
                            }
                        });
                }
            }
            // After 1500 ms with no new touch, the idle runnable runs.
            handler.postDelayed(GalnoNoService.getIdleRunnable(GalnoNoService.this), 1500);
            handler.removeCallbacks(refreshCircleRunnable);
            handler.removeCallbacks(GalnoNoService.this.dragEndRunnable);
            GalnoNoService.finishTouch(GalnoNoService.this);
            GalnoNoService.setTouchTime(GalnoNoService.this, 0);

            // The current app name is sent on every touch-up once one is known.
            if (currentApp != null) {
                actionHandler.sendStringC1(currentApp);
            }

            if (isCircleShown()) {
                GalnoNoService.getCircleAppContainer(GalnoNoService.this).setTouchable(true);
            }
        }

    }

    public class ActionCallback extends GalnoNoCallbacks.GalnoNoListener {
        @Override
        public void setIndex(int index) {
            UsageStatManager.scheduleEvent(index);
        }

        @Override
        public int[] getOffsets() {
            // Two-element array holding the icon's target x and the stored start y.
            return new int[]{floatIcon.getTargetX(false),
                    layoutState.startY};
        }

        @Override
        public String getTitle() {
            // The integer additions bind before the string concatenation, giving the icon centre
            // as "x,y". With x=100, y=200 and width=60 this yields "130,230". Width is used for
            // both axes.
            return floatIcon.getLayoutParamsX()
                    + layoutState.width / 2 + ","
                    + (floatIcon.getLayoutParamsY() + layoutState.width / 2);
        }

        @Override
        public void onActivate() {
            refreshLayout();
            if (GalnoNoService.getMultiCapturePanel(GalnoNoService.this) != null && GalnoNoService.getMultiCapturePanel(GalnoNoService.this).isShown()) {
                GalnoNoService.getMultiCapturePanel(GalnoNoService.this).updateLayout();
            }
        }

        private int listenerMode = 1;
        final GalnoNoService outerServiceInstance() {
            return GalnoNoService.this;
        }
        long callbackId = 0;
        int count = 0;
        ResultListener clipListener = new ResultListener() {
        };

        @Override
        public void sendBundle(int mode, List args, byte[] data) {
            ActionList actionList = null;
            BinaryBundle actionBundle = null;
            BinaryBundle screenOpBundle = null;
            // Any parse failure is swallowed and leaves both bundles null, so the request falls
            // through to the args check.
            if (data != null) {
                try {
                    BinaryBundle dataBundle = BinaryBundle.parse(data);
                    actionBundle = (BinaryBundle) dataBundle.get("actionSet", null);
                    if (actionBundle != null) {
                        actionList = ActionList.fromData(actionBundle);
                    }
                    screenOpBundle = (BinaryBundle) dataBundle.get("screenOp", null);
                } catch (Exception e) {
                }
            }

            // Precedence is actionSet, then screenOp, then the first argument. Only the first
            // branch to match replies.
            if (actionList != null) {
                final ActionList finalActions = actionList;
                // Actions run on the process thread. The reply with a null value is sent only when
                // runActions reports data.
                AppContext.processThread.post(new Runnable() {
                    @Override
                    public void run() {
                        runActions(finalActions, args, new DataCallback() {

                            @Override
                            public void onData(Object o, Object o1) {
                                actionHandler.sendPair(mode + "", null);
                            }
                        });
                    }
                });

            } else if (screenOpBundle != null) {
                FooAccessibilityService.getInstance();
                // The reply key is the mode as a string, and the value is "true".
                actionHandler.sendPair(mode + "", Boolean.TRUE.toString());

            } else if ((String) args.get(0) != null) {
                FooAccessibilityService.getInstance();
                actionHandler.sendPair(mode + "", Boolean.TRUE.toString());
            }

        }

    }
}
