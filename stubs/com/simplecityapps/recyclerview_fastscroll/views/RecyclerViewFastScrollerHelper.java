// Stand-in for the RecyclerView fast-scroll helper of the modified fast-scroll library (not in the served
// AAR): rows of the list drive the thumb, and dragging the thumb scrolls the list.
package com.simplecityapps.recyclerview_fastscroll.views;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewFastScrollerHelper extends FastScrollerHelper {
    /** Gives the section title of an adapter position. */
    public interface SectionNameProvider {
        String getSectionName(int position, boolean fastScroll);
    }

    private final RecyclerView list;
    private SectionNameProvider titles;
    private int spacing;
    private int lastPosition = -1;

    public RecyclerViewFastScrollerHelper(RecyclerView list, FastScrollerBar bar) {
        super(bar);
        this.list = list;
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                bar.invalidate();
            }
        });
        list.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return touch(rv, e);
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                touch(rv, e);
            }
        });
    }

    public void setScrollMode(ScrollMode mode) {
        this.mode = mode;
    }

    public void setActive(boolean active) {
        bar.setEnable(active);
        bar.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    public void setSectionNameProvider(SectionNameProvider titles) {
        this.titles = titles;
    }

    /** Space between rows, counted in each row's height. */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
        onUpdateScrollbar();
    }

    /** Redraws the thumb for the list as it is now. */
    public void onUpdateScrollbar() {
        bar.invalidate();
    }

    private int span() {
        RecyclerView.LayoutManager lm = list.getLayoutManager();
        return lm instanceof GridLayoutManager ? ((GridLayoutManager) lm).getSpanCount() : 1;
    }

    private int rows() {
        RecyclerView.Adapter a = list.getAdapter();
        return a == null ? 0 : (a.getItemCount() + span() - 1) / span();
    }

    private int rowHeight() {
        View first = list.getChildCount() > 0 ? list.getChildAt(0) : null;
        return first == null ? 0 : first.getHeight() + spacing;
    }

    @Override
    protected float scrollOffset() {
        View first = list.getChildCount() > 0 ? list.getChildAt(0) : null;
        if (first == null) return 0;
        int position = list.getChildAdapterPosition(first);
        return position < 0 ? 0 : position / span() * rowHeight() + list.getPaddingTop() - first.getTop();
    }

    @Override
    protected float scrollRange() {
        return (float) rows() * rowHeight() + list.getPaddingTop() + list.getPaddingBottom() - list.getHeight();
    }

    @Override
    public String scrollToPositionAtProgress(float progress, boolean force) {
        RecyclerView.Adapter a = list.getAdapter();
        if (a == null || a.getItemCount() == 0) return null;
        float target = progress * Math.max(0, scrollRange());
        int rowHeight = rowHeight();
        int row = rowHeight > 0 ? (int) (target / rowHeight) : Math.round(progress * (rows() - 1));
        int position = Math.min(a.getItemCount() - 1, row * span());
        if (mode == ScrollMode.SCROLLING) {
            if (force || position != lastPosition) list.smoothScrollToPosition(position);
        } else if (list.getLayoutManager() instanceof LinearLayoutManager) {
            list.stopScroll();
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position,
                    rowHeight > 0 ? -(int) (target - row * rowHeight) : 0);
        } else {
            list.scrollToPosition(position);
        }
        lastPosition = position;
        return titles != null ? titles.getSectionName(position, true) : null;
    }

    @Override
    public String getSectionNameAt(int x, int y) {
        View child = list.findChildViewUnder(x, y);
        int position = child != null ? list.getChildAdapterPosition(child) : -1;
        return titles != null && position >= 0 ? titles.getSectionName(position, false) : null;
    }
}
