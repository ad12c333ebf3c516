package com.galnono.android.ui.expandable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.util2.DrawableRes2;

/**
 * Indicator for a group row's expanded state. The animate flag is ignored, so the drawable always
 * switches at once.
 */
public class ExpandableItemIndicator extends ImageView {
    public ExpandableItemIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0);
    }

    // hook for subclasses
    protected void init(Context context, AttributeSet attrs, int defStyle) {

    }

    public void setExpanded(boolean expanded, boolean animate) {
        // Expanded shows the close drawable and collapsed shows the open one.
        setImageResource(expanded ? DrawableRes2.indicator_close : DrawableRes2.indicator_open);
    }
}
