/*
 * Scroll view whose range and offset are computed from a page height, a page count and a current
 * page rather than from its content, so an attached fast-scroll bar shows which page is visible.
 * Large ranges are divided by a power of two to stay within ten million. Touches are handled only
 * through the interceptor, and the scrollbar is shown or hidden through the scroll-state listener.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.util2.LogUtil;

public class FVPdfWidgetScrollView extends FastScrollScrollView {
    public FVPdfWidgetScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    int totalPages = 0;
    int currentPage = 0;
    int pageHeight = 0;

    /**
     * Divided by the same factor as the range so the thumb size stays in proportion.
     */
    @Override
    protected int computeVerticalScrollExtent() {
        return super.computeVerticalScrollExtent() / scrollScale;
    }

    /**
     * Uses the divisor from the last range computation, so the range must be computed first for
     * offset and range to agree.
     */
    @Override
    protected int computeVerticalScrollOffset() {
        try {
            return currentPage * pageHeight / scrollScale;
        } catch (Exception e) {
            return 0;
        }
    }

    private int scrollScale = 1;

    /**
     * E.g. 2000-pixel pages times 10000 pages is 20,000,000, over the limit, so the divisor
     * doubles to 2 and the range becomes 10,000,000; page 500 then has offset 500,000.
     */
    @Override
    protected int computeVerticalScrollRange() {
        try {
            long tmp = pageHeight * totalPages;
            if (tmp == 0)
                return 0;

            // halve the range until it stays under the limit
            scrollScale = 1;
            while (tmp / scrollScale > 10 * 1000 * 1000) {
                scrollScale *= 2;
            }
            return (int) (tmp / scrollScale);
        } catch (Exception e) {

        }
        return 0;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Both this and hideScrollbar act only through scrollStateListener and do nothing until one is
     * set.
     */
    public void showScrollbar() {
        if (this.scrollStateListener != null){
            this.scrollStateListener.onScrollStateChanged(this, 2);
            this.scrollStateListener.onScrolled(this, 1000);
        }
    }

    public void hideScrollbar() {
        if (this.scrollStateListener != null) {
            this.scrollStateListener.onScrollStateChanged(this, 1);
            this.scrollStateListener.onScrolled(this, 1000);
        }
    }

    /**
     * Without an interceptor touches are neither intercepted nor consumed here.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.touchInterceptor != null) {
            return this.touchInterceptor.onInterceptTouchEvent(ev);
        }else
            return false;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    public void setTotalPage(int totalPage) {
        this.totalPages = totalPage;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        LogUtil.logError("EEE","on scroll changed:" + t);
        super.onScrollChanged(l, t, oldl, oldt);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.touchInterceptor != null) {
            return this.touchInterceptor.onTouchEvent(event);
        }else
            return false;
    }
}
