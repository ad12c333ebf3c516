/*
 * Touch listener that calls onSwipe once per gesture, when the finger moves more than 50 dp from
 * the touch-down point in the direction given to the constructor. It always returns false, so the
 * view still receives every event.
 */
package com.galnono.android.modules.fs.ui.widget;

import android.view.MotionEvent;
import android.view.View;

import app.util2.ViewDimens;

abstract class SwipeDetector implements View.OnTouchListener {

    int direction;
    int downX = -1;
    int downY = -1;

    int hDistance = ViewDimens.dpToPx(50);
    /**
     * Set after a swipe fires; until the next ACTION_DOWN, every move event is ignored.
     */
    boolean finishTrigger = false;

    /**
     * @param direction 1:left, 2:right 3:up 4:down
     */
    SwipeDetector(int direction) {
        this.direction = direction;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // ACTION_DOWN always passes, so each new touch records a fresh start point and clears the
        // trigger.
        if (!finishTrigger || action == MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_DOWN) {
                downX = (int) event.getX();
                downY = (int) event.getY();
                finishTrigger = false;
            } else if (action == MotionEvent.ACTION_MOVE) {
                switch (direction) {
                    case 1:
                        // Setting the start coordinate to -1 after firing makes the downX >= 0
                        // check fail, so later moves cannot fire again; where 50 dp is 150 px, a
                        // left swipe that starts at x 300 fires once x drops below 150.
                        if (downX >= 0 && downX - event.getX() > hDistance) {
                            onSwipe();
                            finishTrigger = true;
                            downX = -1;
                        }
                        break;
                    case 2:
                        if (downX >= 0 && event.getX() - downX > hDistance) {
                            onSwipe();
                            finishTrigger = true;
                            downX = -1;
                        }
                        break;
                    case 3:
                        if (downY >= 0 && downY - event.getY() > hDistance) {
                            onSwipe();
                            finishTrigger = true;
                            downY = -1;
                        }
                        break;
                    case 4:
                        if (downY >= 0 && event.getY() - downY > hDistance) {
                            onSwipe();
                            finishTrigger = true;
                            downY = -1;
                        }
                        break;
                }
            }
        }
        return false;
    }

    abstract void onSwipe();
}
