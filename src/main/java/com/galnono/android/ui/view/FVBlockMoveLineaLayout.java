/*
 * The same touch handling as the frame layout variant, on a LinearLayout. A device check in
 * onFinishInflate turns it on or off once. When it is on, a cancel that ends a gesture with no
 * more than one pixel of movement is delivered 50 ms late from a copied event. All other events go
 * straight through, and every event reports as handled.
 */
package com.galnono.android.ui.view;

import app.util2.AndroidVersion;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.DisplayUtil;

public class FVBlockMoveLineaLayout extends LinearLayout {
    private boolean blockMoveEnabled = false;
    private int downX;
    private int downY;

    public FVBlockMoveLineaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Read only when a cancel arrives, to choose between immediate and delayed dispatch.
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
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
            // Both down, which falls into this case, and up clear moved before passing the event
            // on.
            case MotionEvent.ACTION_UP:
                moved = false;
                super.dispatchTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) Math.abs(ev.getX() - downX);
                int y = (int) Math.abs(ev.getY() - downY);
                // A movement of more than one pixel on either axis from the down point counts as
                // moved.
                if (x > 1 || y > 1) {
                    moved = true;
                }
                super.dispatchTouchEvent(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (moved) {
                    dispatchTouchEventSuper(ev);
                } else {
                    // MotionEvent.obtain copies the event so it can be dispatched later; the
                    // runnable recycles that copy after dispatching it.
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
        // Returning true here means this layout reports every event of the gesture as consumed.
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Evaluated after inflation; until then blockMoveEnabled is false and events pass straight
        // through.
        blockMoveEnabled = AndroidVersion.isNewVersion() && (DeviceUtils.isLineageOs() || DeviceUtils.isRealme() || (DeviceUtils.isSamsung() && DisplayUtil.isTablet(getContext())));
    }
}
