/*
 * A scroll view whose height follows its tallest child but never exceeds maxHeight. An attached
 * fast-scroller bar is kept at the same height as the view.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.galnono.android.widget.FastScrollScrollView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollerBar;

public class FastScrollableTextScrollView extends FastScrollScrollView {
    /**
     * Starts at 0, so until setMaxHeight is called, onMeasure caps the view at zero height.
     */
    private int maxHeight = 0;

    private FastScrollerBar scrollerBar = null;

    public FastScrollableTextScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getAvailableScrollHeight() {
        // The scroll range is the first child's measured height minus the view height: a 1200px
        // child in a 400px view gives 800, and a child as tall as the view gives 0.
        return getChildAt(0).getMeasuredHeight() - getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure the children with unbounded height and take the tallest one
        int childHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = child.getMeasuredHeight();
            if (height > childHeight) {
                childHeight = height;
            }
        }

        if (childHeight > maxHeight) {
            childHeight = maxHeight;
        }

        // Use the capped height exactly and size the scroller bar to match
        int width = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        if (scrollerBar != null) {
            // The bar's height is set from the same capped value before the view itself is
            // measured.
            scrollerBar.getLayoutParams().height = childHeight;
        }

        super.onMeasure(widthMeasureSpec, width);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setScrollerbar(FastScrollerBar scrollerBar) {
        this.scrollerBar = scrollerBar;
    }
}
