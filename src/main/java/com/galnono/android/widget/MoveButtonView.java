/*
 * Turns this image view into a drag handle for the float window that holds it. A down event
 * records the raw pointer position and the window's current x and y. Each later move, cancel or up
 * event moves the window by the pointer's offset from those starting values. The event is always
 * consumed.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import app.model.FloatWindow;
import app.model.FloatWindowManager;

import com.galnono.android.fooclasses.MenuImageView;

public class MoveButtonView extends MenuImageView {
    WindowManager.LayoutParams wndParams;
    FloatWindow wndUI;

    int startRawX;
    int startRawY;
    int startWndX;
    int startWndY;

    /**
     * Set only by hide.
     */
    boolean hidden = false;
    boolean initialized = false;

    public MoveButtonView(Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    void init() {
        if (!initialized) {
            initialized = true;
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    public void hide() {
        setVisibility(GONE);
        hidden = true;
    }


    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        try {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // Stops parent containers from taking over the gesture partway through the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                wndUI = FloatWindowManager.getWindowOf(this);
                wndParams = wndUI.getWndParams();
                startRawX = (int) motionEvent.getRawX();
                startRawY = (int) motionEvent.getRawY();
                startWndX = wndParams.x;
                startWndY = wndParams.y;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE || motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // Example: down at raw (100, 200) with the window at (10, 20), then a move to
                // (130, 190), calls moveTo(40, 10). The third argument is true only on up, and a
                // cancel moves the window as well.
                int dx = (int) motionEvent.getRawX() - startRawX;
                int dy = (int) motionEvent.getRawY() - startRawY;
                wndUI.moveTo(startWndX + dx, startWndY + dy, motionEvent.getAction() == MotionEvent.ACTION_UP);
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    wndUI.getRootUI().invalidate();
                }

            }
        } catch (Exception e) {
            // Failures are printed, and the event is still reported as handled.
            e.printStackTrace();
        }
        return true;
    }
}
