/*
 * Frame layout that strokes a 2-pixel rectangle around its own bounds in borderColor after its
 * children are drawn, but only when that color is nonzero.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class BorderFrameLayout extends FrameLayout {
    int borderColor = 0;
    Paint borderPaint;

    public BorderFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A color value of 0 turns the border off.
        if (borderColor != 0) {
            // The paint is created on the first bordered draw and reused on later draws.
            if (borderPaint == null){
                borderPaint = new Paint();
                borderPaint.setStrokeWidth(2);
                borderPaint.setStyle(Paint.Style.STROKE);

            }
            borderPaint.setColor(borderColor);
            canvas.drawRect(0,0,getWidth(), getHeight(), borderPaint);
        }
    }

    public void setBorderColor(int color) {
        borderColor = color;
        // postInvalidate lets this setter be called from threads other than the UI thread.
        postInvalidate();
    }
}
