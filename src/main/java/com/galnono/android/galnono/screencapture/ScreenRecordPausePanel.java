/*
 * Shows a floating pause panel that the user drags around the screen and taps to stop or continue
 * screen recording. dispatchTouchEvent takes every touch itself: a press records where it started,
 * moves shift the window, and a release either counts as a tap or saves the panel's new position.
 * A tap is hit-tested by hand against the stop and continue icons in screen coordinates. hide()
 * removes the window and notifies the dismiss listener.
 */
package com.galnono.android.galnono.screencapture;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galnono.android.AppSettings2;

import callback.DismissListener2;

import app.util2.ViewDimens;
import app.util2.AndroidUtils;

public class ScreenRecordPausePanel extends FrameLayout {
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private ImageView stopView = null;
    private ImageView continueView = null;
    private Handler handler = null;
    private float lastRawX, lastRawY;
    private boolean showing = false;
    private DismissListener2 dismissListener = null;
    private long downTime = 0;
    private float downRawX, downRawY;
    /**
     * The limit on movement for a release to count as a tap. For example, down at (100,200) and up
     * at (102,201) within 500 ms is a tap if the limit is more than 2 px.
     */
    private static final int touchSlop = ViewDimens.dpToPx(4);

    public ScreenRecordPausePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isPointInView(ImageView v, float x, float y) {
        if (v == null)
            return false;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        // Both the raw event position and getLocationOnScreen are in screen pixels, so no
        // conversion is needed. The edges are inclusive.
        return x >= loc[0] && x <= loc[0] + v.getWidth() &&
                y >= loc[1] && y <= loc[1] + v.getHeight();
    }

    private void handleTap(float x, float y) {
        // Stop dismisses the panel first and then stops all recorders. Continue stops only the
        // finished recorders and then dismisses.
        if (isPointInView(stopView, x, y)) {
            dismiss();
            ScreenRecorderManager.getInstance().stopAll();
            return;
        }
        if (isPointInView(continueView, x, y)) {
            ScreenRecorderManager.getInstance().stopFinishedRecorders();
            dismiss();
        }
    }



    public void dismiss() {
        hide(false);
    }


    public void hide(boolean stop) {
        // The guard makes repeated calls do nothing, so the listener fires once each time the
        // panel is shown.
        if (!showing)
            return;
        showing = false;
        AndroidUtils.removeViewImmediateSafe(windowManager, this);
        if (dismissListener != null)
            dismissListener.onDismiss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();
        // super is never called, so child views get no touches, which is why taps are hit-tested
        // manually in handleTap.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = x;
                lastRawY = y;
                downRawX = x;
                downRawY = y;
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move shifts the window by the distance since the last event, not since the
                // press.
                movePanel(event.getRawX() - lastRawX, event.getRawY() - lastRawY);
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                long time = System.currentTimeMillis() - downTime;
                if (time < 500
                        && Math.abs(x - downRawX) < touchSlop
                        && Math.abs(y - downRawY) < touchSlop) {
                    // Uses the press position, so the tap lands on the icon under the finger when
                    // it went down.
                    handleTap(downRawX, downRawY);
                    return true;
                }

                // Only a drag reaches this point, so the position is saved only after the panel
                // has moved.
                if (layoutParams != null)
                    AppSettings2.getInstance().setScreenRecordPausePosition(layoutParams.x, layoutParams.y);
                break;
        }
        return true;
    }

    protected void movePanel(float x, float y) {
        if (!isShown())
            return;

        // The int cast drops the fraction while lastRawX takes the full value, so a 1.7 px step
        // moves the window only 1 px.
        layoutParams.x += (int) x;
        layoutParams.y += (int) y;

        AndroidUtils.updateViewSafe(windowManager, this, layoutParams);

    }

    @Override
    public boolean isShown() {
        // Reports the panel's own showing flag, so drags stop as soon as hide() runs.
        return showing;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    public void setOnDismissListener(DismissListener2 dismissListener) {
        this.dismissListener = dismissListener;
    }
}
