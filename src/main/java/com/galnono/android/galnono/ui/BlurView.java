/*
 * Shows a blurred snapshot of another view through a BlurHelper supplied by setBlurCalculate,
 * which must be set before updateBlur or onDraw runs. updateBlur captures the target view and
 * marks the image as not yet blurred. The next onDraw blurs it once and draws it, and later draws
 * reuse that result until a new capture.
 */
package com.galnono.android.galnono.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class BlurView extends View {

    boolean enabled = false;
    boolean blurred = false;
    BlurHelper calculator;

    public BlurView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateBlur(boolean enable, View v, float scale) {
        // Returns early when the enabled flag, scale and target view all match the current ones,
        // so an unchanged call never recaptures.
        if (this.enabled == enable && scale == calculator.getScale() && v == calculator.getView())
            return;

        this.enabled = enable;
        if (!enable) {
            // Disabling only clears the target view; onDraw then draws nothing because enabled is
            // false.
            calculator.setView(null);
            return;
        }

        calculator.setScale(scale);
        calculator.setView(v);
        calculator.captureView();
        // Clearing the flag makes the next onDraw run blur() exactly once on the fresh capture.
        blurred = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (enabled) {
            if (!blurred) {
                calculator.blur();
                blurred = true;
            }
            calculator.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // A dimension measured AT_MOST (wrap_content) becomes 0, so the view takes space only
        // where its size is exact or unspecified; those cases keep the size from super.onMeasure.
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(0, 0);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(0, heightSize);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, 0);
        }
    }

    public void setBlurCalculate(BlurHelper blurCalculator) {
        this.calculator = blurCalculator;
    }
}
