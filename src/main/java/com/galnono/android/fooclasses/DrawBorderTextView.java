/*
 * Text view that outlines its bounds in a chosen colour after the text is drawn. setBorderColor
 * stores the colour and posts a redraw, and transparent, the default, means no border is drawn.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class DrawBorderTextView extends TextView {

    Paint borderPaint;
    int borderColor = Color.TRANSPARENT;

    public DrawBorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (borderColor != Color.TRANSPARENT) {
            if (borderPaint == null) {
                borderPaint = new Paint();
                // A 2px stroke centred on the view edge, so about half of it falls outside the
                // bounds.
                borderPaint.setStrokeWidth(2.0f);
                borderPaint.setStyle(Paint.Style.STROKE);
            }
            borderPaint.setColor(borderColor);
            canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), borderPaint);
        }
    }

    public void setBorderColor(int color){
        borderColor = color;
        this.postInvalidate();
    }
}
