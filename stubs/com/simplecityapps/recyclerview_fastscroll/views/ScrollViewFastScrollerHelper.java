// Stand-in for the fast-scroll helper for plain scrolling views of the modified fast-scroll library (not
// in the served AAR): the view (a FastScrollable) reports its scroll, and dragging the thumb scrolls it.
package com.simplecityapps.recyclerview_fastscroll.views;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.simplecityapps.recyclerview_fastscroll.interfaces.OnFastScrollStateChangeListener;

public class ScrollViewFastScrollerHelper extends FastScrollerHelper {
    /** A view that can be fast-scrolled. */
    public interface FastScrollable {
        /** Scrolls the content to this y. */
        void scrollToY(int y);

        int getAvailableScrollBarHeight();

        /** How far the content can scroll. */
        int getAvailableScrollHeight();

        int getCurrentScrollY();

        void setOnInterceptTouchListener(OnInterceptTouchListener listener);

        void setOnScrollListener(OnScrollListener listener);
    }

    /**
     * Thumb drag: onFastScrollStart() when it starts, onFastScroll(progress) as it moves,
     * onFastScrollStop() when it ends.
     */
    public interface OnFastScrollListener {
        void onFastScrollStop();

        void onFastScrollStart();

        void onFastScroll(float progress);
    }

    /** Sees the view's touches first; true takes them. */
    public interface OnInterceptTouchListener {
        boolean onInterceptTouchEvent(MotionEvent ev);

        boolean onTouchEvent(MotionEvent ev);
    }

    /** Scroll state (0 idle, 1 dragging, 2 settling) and scroll steps of the view. */
    public interface OnScrollListener {
        void onScrollStateChanged(FastScrollable view, int state);

        void onScrolled(FastScrollable view, int dy);
    }

    private final FastScrollable content;
    private OnFastScrollListener dragListener;

    public ScrollViewFastScrollerHelper(final FastScrollable content, FastScrollerBar bar) {
        super(bar);
        this.content = content;
        content.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(FastScrollable view, int state) {
            }

            @Override
            public void onScrolled(FastScrollable view, int dy) {
                ScrollViewFastScrollerHelper.this.bar.invalidate();
            }
        });
        content.setOnInterceptTouchListener(new OnInterceptTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return touch((View) content, ev);
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // a down already went through onInterceptTouchEvent() before the view took the gesture
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
                    return ScrollViewFastScrollerHelper.this.bar.fastScroller.isDragging();
                return touch((View) content, ev);
            }
        });
        bar.fastScroller.setStateListener(new OnFastScrollStateChangeListener() {
            @Override
            public void onFastScrollStart() {
                if (dragListener != null) dragListener.onFastScrollStart();
            }

            @Override
            public void onFastScrollStop() {
                if (dragListener != null) dragListener.onFastScrollStop();
            }
        });
    }

    public void setScrollMode(ScrollMode mode) {
        this.mode = mode;
    }

    public void setOnFastScrollListener(OnFastScrollListener listener) {
        dragListener = listener;
    }

    @Override
    protected float scrollOffset() {
        return content.getCurrentScrollY();
    }

    @Override
    protected float scrollRange() {
        return content.getAvailableScrollHeight();
    }

    @Override
    public String scrollToPositionAtProgress(float progress, boolean force) {
        if (dragListener != null) dragListener.onFastScroll(progress);
        int y = Math.round(progress * Math.max(0, content.getAvailableScrollHeight()));
        if (mode == ScrollMode.SCROLLING && content instanceof ScrollView) {
            ((ScrollView) content).smoothScrollTo(0, y);
        } else {
            content.scrollToY(y);
        }
        moveThumb(progress);
        return null;
    }

    @Override
    public String getSectionNameAt(int x, int y) {
        return null;
    }
}
