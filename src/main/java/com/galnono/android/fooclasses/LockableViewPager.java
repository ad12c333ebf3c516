/*
 * A ViewPager that can be locked against paging and that reports taps and drag starts to a
 * listener. dispatchTouchEvent sees every event first, so the listener fires even while scrolling
 * is locked. The lock only makes the intercept and touch handlers return false, which leaves the
 * events to the children. pressFired lets at most one of onClick and onDragStart fire per gesture.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import app.util2.ViewDimens;

public class LockableViewPager extends ViewPager {

    private boolean scrollLocked = false;

    public boolean isScrollLocked() {
        return scrollLocked;
    }

    OnTouchPressListener touchPressListener;
    private long lastTapTime;
    private int downX, downY;
    private boolean pressFired = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The flag recorded from requestDisallowInterceptTouchEvent is cleared at the start of
        // each gesture, so a child's request in one gesture doesn't block interception in the
        // next.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getActionIndex() == 0) {
            interceptDisallowed = false;
        }

        if (touchPressListener != null) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            // The switch compares the raw action, so secondary-pointer down and up events fall
            // through, and x and y come from the first pointer.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTapTime = System.currentTimeMillis();
                    downX = x;
                    downY = y;
                    pressFired = false;
                    break;
                case MotionEvent.ACTION_UP:
                    // a short tap without movement counts as a click
                    if (!pressFired) {
                        // Example with a slop of 8: down at (100,100) and up at (105,103) 200 ms
                        // later gives a click, while the same up after 300 ms or more gives
                        // nothing.
                        if (System.currentTimeMillis() - lastTapTime < 300) {
                            if (Math.abs(x - downX) < ViewDimens.getTouchSlop() && Math.abs(y - downY) < ViewDimens.getTouchSlop()) {
                                touchPressListener.onClick();
                                pressFired = true;
                            }
                        }
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!pressFired) {
                        // Moving past the slop on either axis fires onDragStart once, and that
                        // also blocks a later click in the same gesture.
                        if (Math.abs(x - downX) > ViewDimens.getTouchSlop() || Math.abs(y - downY) > ViewDimens.getTouchSlop()) {
                            touchPressListener.onDragStart();
                            pressFired = true;
                        }
                    }
                    break;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollLocked || interceptDisallowed)
            return false;

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollLocked)
            return false;

        return super.onTouchEvent(ev);
    }

    boolean interceptDisallowed = false;
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        interceptDisallowed = disallowIntercept;
    }

    public void setLockScroll(boolean lock) {
        scrollLocked = lock;
    }

    public void setOnTouchPressListener(OnTouchPressListener listener) {
        touchPressListener = listener;
    }

    public interface OnTouchPressListener {
        void onDragStart();

        void onClick();
    }
}
