/*
 * A FrameLayout that, on some devices, changes how touch events reach its children. The device
 * check runs once in onFinishInflate. When it is off, events pass straight to the normal dispatch.
 * When it is on, the layout tracks whether the finger moved more than one pixel since the down
 * event. A cancel arriving after a gesture that barely moved is dispatched 50 ms later from a
 * copied event, and dispatchTouchEvent then returns true for every event.
 */
package com.galnono.android.ui.view;

import app.util2.AndroidVersion;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.DisplayUtil;

public class FVBlockMoveFrameLayout extends FrameLayout {
    private boolean blockMoveEnabled = false;
    private int downX;
    private int downY;

    public FVBlockMoveFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reset on down and up, and set once a move passes the one-pixel threshold; it is read when a
     * cancel arrives.
     */
    private boolean moved;

    private void dispatchTouchEventSuper(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!blockMoveEnabled) {
            return super.dispatchTouchEvent(ev);
        }
        // getAction keeps the pointer-index bits, so multi-touch pointer actions fall to the
        // default branch.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
            // The down case has no break and falls through, so down also resets moved and
            // dispatches once.
            case MotionEvent.ACTION_UP:
                moved = false;
                super.dispatchTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) Math.abs(ev.getX() - downX);
                int y = (int) Math.abs(ev.getY() - downY);
                // Example: down at (10,10) and a move to (12,10) gives x=2, which marks the
                // gesture as moved.
                if (x > 1 || y > 1) {
                    moved = true;
                }
                super.dispatchTouchEvent(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (moved) {
                    dispatchTouchEventSuper(ev);
                } else {
                    // The copy outlives this call for the delayed dispatch and is recycled once it
                    // has been delivered.
                    MotionEvent finalMe = MotionEvent.obtain(ev);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dispatchTouchEventSuper(finalMe);
                            finalMe.recycle();
                        }
                    }, 50);
                }
                break;
            default:
                super.dispatchTouchEvent(ev);
                break;
        }
        // Returning true claims the whole gesture whatever the children did with it.
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blockMoveEnabled = AndroidVersion.isNewVersion() && (DeviceUtils.isLineageOs() || DeviceUtils.isRealme() || (DeviceUtils.isSamsung() && DisplayUtil.isTablet(getContext())));
    }
}
