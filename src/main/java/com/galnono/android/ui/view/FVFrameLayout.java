/*
 * A FrameLayout with two additions. It caps its measured width at the maxWidth attribute. It also
 * acts as a checked-change listener that switches a red debug dot on or off, drawn over its
 * children.
 */
package com.galnono.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.galnono.android.widget.CheckedChangeListener;

import app.util2.ImageUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVFrameLayout extends FrameLayout implements CheckedChangeListener {
    private boolean debugDrawEnabled;
    private int maxWidth;

    public FVFrameLayout(Context c, AttributeSet attrs) {
        super(c, attrs);
        readAttributes(c, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FVLayout);
        // The default of 0 means the width is never capped.
        maxWidth = typedArray.getDimensionPixelSize(R.styleable.FVLayout_maxWidth, 0);
        typedArray.recycle();
    }

    @Override
    public void onCheckedChange(boolean isChecked) {
        debugDrawEnabled = isChecked;
        // invalidate makes the layout redraw so the dot appears or disappears right away.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The dot is drawn after the children so it sits on top of them.
        super.dispatchDraw(canvas);
        if (debugDrawEnabled) {
            ImageUtils.drawRedDot(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int max = maxWidth;
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Example: with maxWidth 600 and an offered width of 1080, the layout is measured at
        // exactly 600. With maxWidth 0, or an offered width of 400, the original spec is used.
        if (max <= 0 || w <= max)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else {
            // The capped spec is EXACTLY, so the layout takes exactly maxWidth in this case,
            // whatever mode the parent asked for.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
