/*
 * A ScrollView adapted to the fast-scroller helper's FastScrollable interface: it reports its
 * scroll offset and scrollable sizes, lets the helper claim touches before normal handling, and
 * forwards scroll deltas. ScrollView has no scroll-state callback, so one is synthesized: moves
 * report dragging (1), and releasing or cancelling starts a poller that reports settling (2) while
 * scrollY keeps changing and idle (0) once it stops.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.simplecityapps.recyclerview_fastscroll.views.ScrollViewFastScrollerHelper;

public abstract class FastScrollScrollView extends ScrollView implements ScrollViewFastScrollerHelper.FastScrollable {
    /**
     * Milliseconds between scrollChecker polls.
     */
    private int checkDelay = 50;
    /**
     * The scrollY seen by the previous scrollChecker run; only that runnable updates it.
     */
    private int lastScrollY = 0;
    private int scrollState = 0; // idle
    protected ScrollViewFastScrollerHelper.OnInterceptTouchListener touchInterceptor;
    protected ScrollViewFastScrollerHelper.OnScrollListener scrollStateListener;
    /**
     * Polls after the finger lifts to find when a fling ends. If scrollY differs from the last
     * check, the state becomes settling and it checks again after checkDelay; otherwise it reports
     * idle and stops. Example: scrollY 400 against a stored 0 gives settling and stores 400; 50ms
     * later scrollY is still 400, so the state becomes idle.
     */
    private Runnable scrollChecker = new Runnable() {
        @Override
        public void run() {
            if (getCurrentScrollY() == lastScrollY) {
                setCurrentScrollState(0); // idle
                removeCallbacks(this);
                return;
            }
            setCurrentScrollState(2); // settling
            lastScrollY = getCurrentScrollY();
            postDelayed(this, checkDelay);
        }
    };

    public FastScrollScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener is notified only on a real change, so a stream of ACTION_MOVE events reports
     * dragging once.
     */
    private void setCurrentScrollState(int state) {
        if (state != scrollState) {
            scrollState = state;
            if (scrollStateListener != null) scrollStateListener.onScrollStateChanged(this, state);
        }
    }

    @Override
    public void scrollToY(int scrollY) {
        scrollTo(0, scrollY);
    }

    @Override
    public int getAvailableScrollBarHeight() {
        return getHeight();
    }

    @Override
    public int getAvailableScrollHeight() {
        // The largest scrollY the single child allows, e.g. a 3000px child in a 1000px view gives
        // 2000.
        return getChildAt(0).getMeasuredHeight() - getHeight();
    }

    @Override
    public int getCurrentScrollY() {
        return getScrollY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The helper gets first claim; returning true takes the gesture away from child views.
        if (touchInterceptor != null && touchInterceptor.onInterceptTouchEvent(ev)) return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // The delta is positive when scrolling toward the bottom of the content.
        if (scrollStateListener != null) scrollStateListener.onScrolled(this, y - oldY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the helper consumes the event, state tracking and normal scrolling are both
        // skipped.
        if (touchInterceptor != null && touchInterceptor.onTouchEvent(event)) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Release and cancel both start polling; ACTION_MOVE below removes any pending
                // poll so a new drag is not reported as idle or settling.
                post(scrollChecker);
                break;
            case MotionEvent.ACTION_MOVE:
                setCurrentScrollState(1); // dragging
                removeCallbacks(scrollChecker);
                break;
            case MotionEvent.ACTION_CANCEL:
                post(scrollChecker);
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setOnInterceptTouchListener(ScrollViewFastScrollerHelper.OnInterceptTouchListener interceptTouchListener) {
        this.touchInterceptor = interceptTouchListener;
    }

    @Override
    public void setOnScrollListener(ScrollViewFastScrollerHelper.OnScrollListener listener) {
        this.scrollStateListener = listener;
    }
}
