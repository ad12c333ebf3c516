/*
 * Linear layout that applies RoundCornerDrawer with its radius to the canvas before its children
 * draw. The radius starts at 0 and changes only through setRoundCornerRadius, which does not
 * trigger a redraw.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class RoundCornerLinearBase extends LinearLayout {

    public RoundCornerLinearBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private float cornerRadius = 0;

    @Override
    public void dispatchDraw(Canvas canvas) {
        RoundCornerDrawer.applyRoundCorner(this, canvas, cornerRadius);
        super.dispatchDraw(canvas);
    }

    public void setRoundCornerRadius(float radius) {
        cornerRadius = radius;
    }

}
