/*
 * A FrameLayout over a video area that turns one-finger touches into player adjustments:
 * horizontal swipes, vertical swipes on the left or right half, a long press on the right third, a
 * short tap, or dragging its floating window. dispatchTouchEvent records the down point and time,
 * picks a gesture mode once the finger has travelled far enough along one axis, and reports a step
 * to OnVideoSettingListener each time the finger moves a further threshold. Up or cancel ends the
 * gesture. The halves and thirds use the width recorded in onLayout, and dragging follows the move
 * mode in effect at the down event.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.ViewDimens;

public class FVVideoWidgetVideoContainer extends FrameLayout {
    /**
     * Distance from the down point, along the dominant axis, before a swipe mode is chosen.
     */
    private static final int minSwipeDistance = ViewDimens.dpToPx(10);
    /**
     * Once a mode is chosen, each step callback needs this much travel from the last reported
     * point, so a long drag yields roughly one directional call per this distance.
     */
    private static final int moveThreshold = ViewDimens.dpToPx(5);

    private OnVideoSettingListener videoSettingListener = null;
    View.OnClickListener clickListener;
    private long downTime;
    private int downRawX;
    private int downRawY;
    /**
     * -1 means no gesture yet, 0 horizontal, 1 left-half vertical, 2 right-half vertical and 3
     * long press; reset to -1 on down, up and cancel.
     */
    private int gestureMode = -1;
    /**
     * Raw point of the last reported step; set to the down point when a mode is chosen, so the
     * first step is measured from where the finger landed.
     */
    private int lastX = -1;
    private int lastY = -1;
    /**
     * Set in onLayout and zero until the first layout.
     */
    private int width = 0;
    private int windowStartX, windowStartY;
    private boolean windowMoveMode = false;
    /**
     * Snapshot of windowMoveMode taken at down, so changing the mode mid-gesture takes effect only
     * on the next touch.
     */
    private boolean windowMoving = false;
    private FloatWindow floatWindow = null;
    /**
     * Runs 300 ms after a down in the right third; if no swipe was chosen by then it sets mode 3,
     * and since classification only runs at -1, the rest of the gesture sends no swipe steps.
     */
    private Runnable speedRunnable = new Runnable() {
        @Override
        public void run() {
            if (gestureMode == -1) {
                LogUtil.logError("FVVideoWidgetVideoConta", "into speed setting");
                gestureMode = 3;
                if (videoSettingListener != null) {
                    videoSettingListener.onLongPress();
                }
            }
        }
    };

    public FVVideoWidgetVideoContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Integer arithmetic: with width 900 the press must land past x = 600.
     */
    private void scheduleSpeedCheck(float x, float y) {
        if (x > width * 2 / 3 && !windowMoving) {
            AndroidUtils.postToMainDelayed(speedRunnable, 300L);
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        try {
            if (ev.getActionIndex() == 0) {
                // Computed before the action check, so these are stale on a down event; up, cancel
                // and move use them as offsets from the recorded down point.
                int curDiffX = (int) ev.getRawX() - downRawX;
                int curDiffY = (int) ev.getRawY() - downRawY;

                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    downRawX = (int) ev.getRawX();
                    downRawY = (int) ev.getRawY();
                    downTime = System.currentTimeMillis();
                    gestureMode = -1;
                    lastX = -1;
                    lastY = -1;
                    windowMoving = windowMoveMode;
                    LogUtil.logError("EEE", "onDown, windowMove:" + windowMoving);
                    // The window's start position is kept so each move places it at start plus
                    // total offset rather than adding deltas.
                    floatWindow = FloatWindowManager.getWindowOf(this);
                    if (floatWindow != null) {
                        windowStartX = floatWindow.getWndParams().x;
                        windowStartY = floatWindow.getWndParams().y;
                    }
                    scheduleSpeedCheck(ev.getX(), ev.getY());
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // A tap needs less than 500 ms and travel under the touch slop on both axes.
                    if (System.currentTimeMillis() - downTime < 500L
                            && Math.abs(((int) ev.getRawX() - downRawX)) < ViewDimens.getTouchSlop()
                            && Math.abs(((int) ev.getRawY() - downRawY)) < ViewDimens.getTouchSlop()) {
                        if (clickListener != null) {
                            clickListener.onClick(this);
                        }
                    }

                    // Receives -1 if no mode was ever chosen.
                    if (videoSettingListener != null && !windowMoving)
                        videoSettingListener.onGestureEnd(gestureMode);
                    if (windowMoving && floatWindow != null) {
                        // The final placement passes true, unlike the moves made during the drag.
                        floatWindow.moveTo(windowStartX + curDiffX, windowStartY + curDiffY, true);
                        floatWindow.getRootUI().invalidate();
                    }
                    // Removes a pending long press so a quick release cannot trigger it
                    // afterwards.
                    AndroidUtils.removeMainCallbacks(speedRunnable);
                    gestureMode = -1;
                } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (videoSettingListener != null && !windowMoving)
                        videoSettingListener.onGestureEnd(gestureMode);
                    if (windowMoving && floatWindow != null) {
                        floatWindow.moveTo(windowStartX + curDiffX, windowStartY + curDiffY, true);
                        floatWindow.getRootUI().invalidate();
                    }
                    AndroidUtils.removeMainCallbacks(speedRunnable);
                    gestureMode = -1;
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    if (windowMoving && floatWindow != null) {
                        floatWindow.moveTo(windowStartX + curDiffX, windowStartY + curDiffY, false);
                    }
                    if (videoSettingListener != null && !windowMoving) {
                        if (gestureMode == -1) {

                            int absx = Math.abs(curDiffX);
                            int absy = Math.abs(curDiffY);

                            // Example: with a 25 px minimum, an offset of (30, 12) picks
                            // horizontal; equal offsets pick nothing and the check repeats on the
                            // next move.
                            if (absx > absy && absx >= minSwipeDistance) {
                                //水平
                                gestureMode = 0;
                                lastX = downRawX;
                                lastY = downRawY;
                            } else if (absx < absy && absy >= minSwipeDistance) {
                                //垂直
                                if (ev.getX() > width / 2) {
                                    // 右侧
                                    gestureMode = 2;
                                    lastX = downRawX;
                                    lastY = downRawY;
                                } else {
                                    // 左侧
                                    gestureMode = 1;
                                    lastX = downRawX;
                                    lastY = downRawY;
                                }
                            }
                        }

                        if (gestureMode >= 0) {
                            // Reports when either axis moved the threshold since the last report,
                            // then resets the reference point.
                            if (Math.abs(((int) ev.getRawX()) - lastX) >= moveThreshold || Math.abs(((int) ev.getRawY()) - lastY) >= moveThreshold) {
                                if (gestureMode == 0) {
                                    videoSettingListener.onHorizontalSwipe((int) ev.getRawX() > lastX);
                                } else if (gestureMode == 1) {
                                    // Screen Y grows downward, so a smaller raw Y means the finger
                                    // moved up.
                                    videoSettingListener.onLeftSwipe((int) ev.getRawY() < lastY);
                                } else if (gestureMode == 2) {
                                    videoSettingListener.onRightSwipe((int) ev.getRawY() < lastY);
                                }
                                lastX = (int) ev.getRawX();
                                lastY = (int) ev.getRawY();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are swallowed so the event still reaches the children below.
            e.printStackTrace();
        }

        // Children always receive the event, but the container reports every event as handled to
        // its parent.
        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * Takes effect at the next down event.
     */
    public void setWindowMoveMode(boolean windowMoveMode) {
        LogUtil.logError("EEE", "set windowMoveMode: " + windowMoveMode);
        this.windowMoveMode = windowMoveMode;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = right - left;
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // Stores the listener instead of passing it to the base View, so taps are detected only by
        // dispatchTouchEvent.
        this.clickListener = l;
    }

    public void setOnVideoSettingListener(OnVideoSettingListener l) {
        this.videoSettingListener = l;
    }

    /**
     * Step callbacks carry only a direction; onGestureEnd receives the final mode.
     */
    public interface OnVideoSettingListener {
        void onHorizontalSwipe(boolean isRight);

        void onLeftSwipe(boolean isUp);

        void onRightSwipe(boolean isUp);

        void onGestureEnd(int gestureMode);

        void onLongPress();
    }
}
