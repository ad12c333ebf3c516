/*
 * A LinearLayout whose measured width is capped by the maxWidth attribute; without the attribute
 * it measures normally.
 */
package com.galnono.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import com.galnono.android.galnono.fvvideoplayer.R;


public class FVLinearLayout extends LinearLayout {
    private int maxWidth;

    public FVLinearLayout(Context c, AttributeSet attrs) {
        super(c, attrs);
        readAttributes(c, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FVLayout);
        // A missing attribute reads as 0, which turns the cap off.
        maxWidth = typedArray.getDimensionPixelSize(R.styleable.FVLayout_maxWidth, 0);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int max = maxWidth;
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Example: maxWidth 480 with 720 offered remeasures at exactly 480; 320 offered, or
        // maxWidth 0, leaves the spec unchanged.
        if (max <= 0 || w <= max)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
