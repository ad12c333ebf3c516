/*
 * Lets a bordered linear layout be forced to a fixed width or height, or capped at a maximum, by
 * rewriting the measure specs before the parent measures. The setters only store values that
 * onMeasure reads on the next measure pass. Zero, the default, turns each limit off.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.util.AttributeSet;

public class LimitWHBorderLinearLayout extends BorderLinearLayout {
    private int maxHeight = 0;
    private int maxWidth = 0;
    private int height = 0;
    private int width = 0;

    public LimitWHBorderLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A fixed size replaces the spec only when the sizes differ, so an incoming AT_MOST of
        // exactly that size keeps its mode.
        if (height > 0 && MeasureSpec.getSize(heightMeasureSpec) != height) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        if (width > 0 && MeasureSpec.getSize(widthMeasureSpec) != width) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }

        // Caps run after fixed sizes: a height of 300 with maxHeight 200 ends as AT_MOST 200.
        if (maxHeight > 0 && MeasureSpec.getSize(heightMeasureSpec) > maxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }

        if (maxWidth > 0 && MeasureSpec.getSize(widthMeasureSpec) > maxWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
