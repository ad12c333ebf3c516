// Stand-in for the fast-scroll helper for plain scrolling views of the modified fast-scroll library (not
// in the served AAR): the view reports its scroll through d_2, and dragging the thumb scrolls it.
package com.simplecityapps.recyclerview_fastscroll.views;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.simplecityapps.recyclerview_fastscroll.interfaces.OnFastScrollStateChangeListener;

public class c_2 extends a_2 {
    /** A view that can be fast-scrolled. */
    public interface d_2 {
        /** Scrolls the content to this y. */
        void a(int y);

        int getAvailableScrollBarHeight();

        /** How far the content can scroll. */
        int getAvailableScrollHeight();

        int getCurrentScrollY();

        void setOnInterceptTouchListener(f_2 listener);

        void setOnScrollListener(g_2 listener);
    }

    /** Thumb drag: b() when it starts, c(progress) as it moves, a() when it ends. */
    public interface e_2 {
        void a();

        void b();

        void c(float progress);
    }

    /** Sees the view's touches first; true takes them. */
    public interface f_2 {
        boolean a(MotionEvent ev);

        boolean onTouchEvent(MotionEvent ev);
    }

    /** Scroll state (0 idle, 1 dragging, 2 settling) and scroll steps of the view. */
    public interface g_2 {
        void a(d_2 view, int state);

        void b(d_2 view, int dy);
    }

    private final d_2 content;
    private e_2 dragListener;

    public c_2(final d_2 content, FastScrollerBar bar) {
        super(bar);
        this.content = content;
        content.setOnScrollListener(new g_2() {
            @Override
            public void a(d_2 view, int state) {
            }

            @Override
            public void b(d_2 view, int dy) {
                c_2.this.bar.invalidate();
            }
        });
        content.setOnInterceptTouchListener(new f_2() {
            @Override
            public boolean a(MotionEvent ev) {
                return touch((View) content, ev);
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // a down already went through a() before the view took the gesture
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
                    return c_2.this.bar.fastScroller.isDragging();
                return touch((View) content, ev);
            }
        });
        bar.fastScroller.setStateListener(new OnFastScrollStateChangeListener() {
            @Override
            public void onFastScrollStart() {
                if (dragListener != null) dragListener.b();
            }

            @Override
            public void onFastScrollStop() {
                if (dragListener != null) dragListener.a();
            }
        });
    }

    public void k(a_3 mode) {
        this.mode = mode;
    }

    public void l(e_2 listener) {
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
    public String b(float progress, boolean force) {
        if (dragListener != null) dragListener.c(progress);
        int y = Math.round(progress * Math.max(0, content.getAvailableScrollHeight()));
        if (mode == a_3.SCROLLING && content instanceof ScrollView) {
            ((ScrollView) content).smoothScrollTo(0, y);
        } else {
            content.a(y);
        }
        moveThumb(progress);
        return null;
    }

    @Override
    public String c(int x, int y) {
        return null;
    }
}
