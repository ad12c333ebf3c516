// Stand-in for the fast-scroll helper base of the modified fast-scroll library (not in the served AAR):
// it links a scrolling view to a FastScrollerBar: thumb position, scrolling to a progress, section names.
package com.simplecityapps.recyclerview_fastscroll.views;

import android.view.MotionEvent;

public abstract class FastScrollerHelper {
    /** How dragging the thumb moves the content: FLING jumps there, SCROLLING scrolls smoothly. */
    public enum ScrollMode { FLING, SCROLLING }

    protected final FastScrollerBar bar;
    protected ScrollMode mode = ScrollMode.FLING;

    protected FastScrollerHelper(FastScrollerBar bar) {
        this.bar = bar;
    }

    /** Thumb top for the current scroll position, within the bar's track. */
    public int getThumbTop() {
        int track = bar.getHeight() - bar.getScrollBarThumbHeight();
        float range = scrollRange();
        if (track <= 0 || range <= 0) return 0;
        return Math.max(0, Math.min(track, Math.round(scrollOffset() / range * track)));
    }

    /** Moves the content to the given progress (0..1) and returns its section name, or null. */
    public abstract String scrollToPositionAtProgress(float progress, boolean force);

    /** Section name at a point of the bar, or null. */
    public abstract String getSectionNameAt(int x, int y);

    protected abstract float scrollOffset();

    protected abstract float scrollRange();

    /** Puts the thumb where the finger has dragged it to. */
    protected void moveThumb(float progress) {
        bar.moveThumbTo(Math.round(progress * Math.max(0, bar.getHeight() - bar.getScrollBarThumbHeight())));
    }

    /** Touch from the scrolling view, in its coordinates, passed to the bar in the bar's coordinates. */
    protected boolean touch(android.view.View from, MotionEvent ev) {
        if (!bar.isScrollerEnabled()) return false;
        MotionEvent e = MotionEvent.obtain(ev);
        e.offsetLocation(from.getLeft() - bar.getLeft(), from.getTop() - bar.getTop());
        boolean r = bar.handleTouch(e);
        e.recycle();
        return r;
    }
}
