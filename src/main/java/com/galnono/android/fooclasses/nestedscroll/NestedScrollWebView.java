/*
 * Makes a WebView act as a vertical nested-scrolling child. Each touch move is first offered to
 * the parent, the WebView gets what the parent does not take, and a downward drag past the page
 * top is handed back to the parent. All NestedScrollingChild calls go through one
 * NestedScrollingChildHelper made in the constructor. lastX and lastY hold the previous touch
 * position, and nestedOffsetY holds the total shift of this view in the window during the gesture.
 */
package com.galnono.android.fooclasses.nestedscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    private NestedScrollingChildHelper childHelper;
    private int lastY;
    private int lastX;
    /**
     * These reused out-parameters of the helper's dispatch calls hold x at index 0 and y at index
     * 1.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    private int nestedOffsetY;

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Horizontal scrollability is reported only while a finger is down, tracked by
        // dispatchTouchEvent from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
        return isTouching && super.canScrollHorizontally(direction);
    }

    @Override
    public boolean dispatchNestedFling(final float velocityX, final float velocityY,
            final boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(final float velocityX, final float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(final int dx, final int dy, 
            final int[] consumed, final int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed,
            final int dxUnconsumed, final int dyUnconsumed, final int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed, offsetInWindow);
    }

    private void initChildHelper() {
        childHelper = new NestedScrollingChildHelper(this);
    }
    private boolean isTouching = false;
    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            isTouching = true;
        }else if (ev.getAction() == MotionEvent.ACTION_CANCEL ||
                ev.getAction() == MotionEvent.ACTION_UP) {
            isTouching = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    int initialY;
    int initialScrollY;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // When nested scrolling is off or a second pointer has gone down, events pass unchanged to
        // the WebView, and the multi-touch flag clears when the gesture ends.
        if (!childHelper.isNestedScrollingEnabled() || isMultiTouch) {
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                isMultiTouch = false;
            }
            return super.onTouchEvent(ev);
        }
        MotionEvent vtev = null;
        final int action = MotionEventCompat.getActionMasked(ev);
        final int currX = (int) ev.getX();
        final int currY = (int) ev.getY();
        if (action == MotionEvent.ACTION_DOWN) {

            nestedOffsetY = 0;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // The move event is copied so that its coordinates can be shifted by this view's
            // movement in the window without changing the caller's event; both exit paths of
            // ACTION_MOVE recycle the copy.
            vtev = MotionEvent.obtain(ev);
            vtev.offsetLocation(0, nestedOffsetY);
        }

        // Execute
        {

            // The original event is shifted by the same summed offset, so events that reach the
            // WebView unchanged share the frame of the moves.
            ev.offsetLocation(0, nestedOffsetY);

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    isMultiTouch = false;
                    initialY = currY;
                    initialScrollY = getScrollY();
                    lastX = currX;
                    lastY = currY;
                    startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                    nestedScrolled = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each delta is the previous position minus the current one, so a finger
                    // moving up gives a positive dy, which means scroll the content down.
                    int dx = lastX - currX;
                    int dy = lastY - currY;

                    // Offer the scroll to my Parent first
                    if (dispatchNestedPreScroll(dx, dy, scrollConsumed, scrollOffset)) {
                        // NestedPreScroll dispatched to my Parent
                        dy -= scrollConsumed[1];
                        dx -= scrollConsumed[0];
                        vtev.offsetLocation(scrollOffset[0], scrollOffset[1]);
                        nestedOffsetY += scrollOffset[1];
                        // This flag records that the parent took vertical movement during this
                        // gesture; the long-click listener reads it to swallow a long press.
                        if(scrollConsumed[1] != 0) nestedScrolled = true;
                    }

                    final int oldY = getScrollY();
                    // Subtracting the window shift keeps the next delta measured against the
                    // view's new position.
                    lastX = currX - scrollOffset[0];
                    lastY = currY - scrollOffset[1];

                    // When the parent took all the vertical movement, the WebView gets no event
                    // for this step.
                    if (dy == 0 && scrollConsumed[1] != 0) {
                        // All offset was consumed by my Parent
                        vtev.recycle();
                        return true;
                    }

                    if (dy < 0) {
                        // Pass what the WebView cannot scroll up to my Parent
                        int tryScrollY = Math.max(0, oldY + dy);
                        dy -= (tryScrollY - oldY);
                        if (dispatchNestedScroll(0, tryScrollY - oldY, 0, dy, scrollOffset)) {
                            // NestedScroll dispatched to my Parent
                            lastY -= scrollOffset[1];
                            vtev.offsetLocation(0, scrollOffset[1]);
                            nestedOffsetY += scrollOffset[1];
                        }
                    }

                    final boolean returnValue = super.onTouchEvent(vtev);
                    vtev.recycle();

                    return returnValue;

                // A second pointer ends nested scrolling for the gesture, and later events take
                // the pass-through branch above.
                case MotionEventCompat.ACTION_POINTER_DOWN:
                    isMultiTouch = true;
                    // fall through
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopNestedScroll();
                    nestedScrolled = false;
                    break;

                // Other actions return false and never reach the WebView.
                default:
                    return false;
            }

            return super.onTouchEvent(ev);
        }
    }

    private boolean nestedScrolled = false;
    boolean isMultiTouch = false;

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        // The long-click listener returns nestedScrolled, so a long press is consumed when the
        // parent scrolled during the gesture and is left to normal handling otherwise.
        childHelper.setNestedScrollingEnabled(enabled);
        if (enabled) {
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return nestedScrolled;
                }
            });
        }else{
            setOnLongClickListener(null);
        }
    }

    @Override
    public boolean startNestedScroll(final int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
