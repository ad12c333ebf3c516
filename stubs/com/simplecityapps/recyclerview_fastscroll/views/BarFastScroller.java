// Stand-in for the modified fast-scroll library's FastScroller that draws on a FastScrollerBar (the
// served AAR's FastScroller draws on a FastScrollRecyclerView): it runs the AAR's FastScroller on a
// detached host list whose size, redraws, timers and scrolling are handed to the bar.
package com.simplecityapps.recyclerview_fastscroll.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.simplecityapps.recyclerview_fastscroll.interfaces.OnFastScrollStateChangeListener;

public class BarFastScroller extends FastScroller {
    private final FastScrollerBar bar;
    private boolean dragOnDown;
    private OnFastScrollStateChangeListener stateListener;

    public BarFastScroller(Context context, FastScrollerBar bar, AttributeSet attrs) {
        super(context, new Host(context, bar), attrs);
        this.bar = bar;
    }

    /** When on, a press anywhere on the bar grabs the thumb there. */
    public void enableDraggingOnActionDown(boolean enable) {
        dragOnDown = enable;
    }

    public void setStateListener(OnFastScrollStateChangeListener listener) {
        stateListener = listener;
    }

    public void handleTouchEvent(MotionEvent ev, int downX, int downY, int lastY) {
        if (dragOnDown && ev.getActionMasked() == MotionEvent.ACTION_DOWN && downX >= bar.getScrollBarX()
                && downX < bar.getScrollBarX() + getWidth()) {
            setThumbPosition(bar.getScrollBarX(), Math.max(0, Math.min(bar.getHeight() - getThumbHeight(), downY - getThumbHeight() / 2)));
        }
        handleTouchEvent(ev, downX, downY, lastY, stateListener);
    }

    /** The list the served FastScroller works on: never shown, it hands its work to the bar. */
    static class Host extends FastScrollRecyclerView {
        private final FastScrollerBar bar;

        Host(Context context, final FastScrollerBar bar) {
            super(context);
            this.bar = bar;
            // the scroller asks its list's parent to keep touches: pass that on to the bar's parent
            new FrameLayout(context) {
                @Override
                public void requestDisallowInterceptTouchEvent(boolean disallow) {
                    if (bar.getParent() != null) bar.getParent().requestDisallowInterceptTouchEvent(disallow);
                }
            }.addView(this);
            bar.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> layout(0, 0, r - l, b - t));
        }

        @Override
        public String scrollToPositionAtProgress(float progress) {
            String name = bar.getSectionNameFromOffset(progress, false);
            return name == null ? "" : name;
        }

        @Override
        protected boolean isLayoutManagerReversed() {
            return false;
        }

        @Override
        public void invalidate(Rect dirty) {
            // the served list calls these from its own constructor, before bar is set
            if (bar != null) bar.invalidate(dirty);
        }

        @Override
        public boolean postDelayed(Runnable action, long delay) {
            return bar != null ? bar.postDelayed(action, delay) : super.postDelayed(action, delay);
        }

        @Override
        public boolean removeCallbacks(Runnable action) {
            return bar != null ? bar.removeCallbacks(action) : super.removeCallbacks(action);
        }
    }
}
