/*
 * Frame layout that passes the canvas and the current radius to RoundCornerDrawer before its
 * children draw, so whatever the drawer does to the canvas applies to every child.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class RoundCornerFrameBase extends FrameLayout {
    public RoundCornerFrameBase(Context context) {
        super(context);
    }

    public RoundCornerFrameBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected float cornerRadius = 0;

    public void dispatchDraw(Canvas canvas) {
        RoundCornerDrawer.applyRoundCorner(this, canvas, cornerRadius);
        super.dispatchDraw(canvas);
    }

    public void setRoundCornerRadius(float radius) {
        // Does not invalidate, so the new radius takes effect on the next draw.
        cornerRadius = radius;
    }

}
