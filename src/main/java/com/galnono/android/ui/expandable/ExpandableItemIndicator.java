/*
 * An image view that shows one of two drawables for a group's open or closed state. Subclasses can
 * add setup through the init hook.
 */
package com.galnono.android.ui.expandable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import com.galnono.android.galnono.fvvideoplayer.R;


public class ExpandableItemIndicator extends ImageView {
    public ExpandableItemIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0);
    }

    // hook for subclasses
    protected void init(Context context, AttributeSet attrs, int defStyle) {

    }

    /**
     * Swaps the drawable at once; the animate argument does not change what is shown.
     */
    public void setExpanded(boolean expanded, boolean animate) {
        setImageResource(expanded ? R.drawable.indicator_close : R.drawable.indicator_open);
    }
}
