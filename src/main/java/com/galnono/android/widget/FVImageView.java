/*
 * Image view that draws ImageUtils.drawRedDot's overlay on top of its content while the last state
 * passed to onCheckedChange is true, redrawing immediately whenever that state changes.
 */
package com.galnono.android.widget;

import android.graphics.Canvas;

import app.util2.ImageUtils;

public class FVImageView extends androidx.appcompat.widget.AppCompatImageView implements CheckedChangeListener {

    private boolean showOverlay;

    @Override
    public void onCheckedChange(boolean checked) {
        showOverlay = checked;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (showOverlay)
            ImageUtils.drawRedDot(canvas);
    }

    protected FVImageView() {
        super(null);
    }
}
