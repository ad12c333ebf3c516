/*
 * Draws guide highlights. It outlines highlightRect in a solid colour and can add a translucent
 * dark mask over everything outside it; with no highlight set, it draws a faint dashed rectangle
 * instead. A line between the start and end points is drawn first whenever startX is non-negative.
 * Each setter stores its value and invalidates, so the next onDraw uses it.
 */
package com.galnono.android.galnono.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class GuideCircleView extends View {
    private Paint rectPaint;
    private Paint dottedPaint;
    /**
     * When this is non-null it wins over dottedRect, which is then not drawn at all.
     */
    protected Rect highlightRect;

    private Rect dottedRect;

    private int strokeWidth = 4;

    private Paint maskPaint;

    private boolean shadowVisible = false;

    public GuideCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setColor(Color.YELLOW);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeJoin(Paint.Join.ROUND);
        rectPaint.setStrokeCap(Paint.Cap.ROUND);
        rectPaint.setStrokeWidth(strokeWidth);

        maskPaint = new Paint();
        // Black at alpha 0xA5 (165 of 255), so the mask dims the surroundings without hiding them.
        maskPaint.setColor(0xA5000000);
        maskPaint.setStrokeWidth(0);


        dottedPaint = new Paint();
        dottedPaint.setAntiAlias(true);
        dottedPaint.setColor(Color.YELLOW);
        dottedPaint.setStyle(Paint.Style.STROKE);
        dottedPaint.setStrokeJoin(Paint.Join.ROUND);
        dottedPaint.setStrokeCap(Paint.Cap.ROUND);
        dottedPaint.setStrokeWidth(strokeWidth);

        float dotlen = 15;
        // Dashes and gaps are both 15 px, and the pattern is offset by 1 px.
        PathEffect dotppe = new DashPathEffect(new float[]{dotlen, dotlen, dotlen, dotlen}, 1);
        dottedPaint.setPathEffect(dotppe);
        // Alpha 76 of 255 keeps the dashed outline faint. It must come after setColor, because the
        // opaque yellow colour would otherwise set alpha back to full.
        dottedPaint.setAlpha(76);
    }

    /**
     * -1 means no line; onDraw draws it only when startX >= 0.
     */
    private float startX = -1;
    private float startY, endX, endY;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (startX >= 0) {
            canvas.drawLine(startX, startY, endX, endY, rectPaint);
        }
        if (highlightRect != null) {
            canvas.drawRect(highlightRect, rectPaint);
            int wid = canvas.getWidth();
            int hei = canvas.getHeight();

            // The four mask rects tile the area around the highlight without overlap: top and
            // bottom span the full width, while left and right only span the highlight's height.
            // For example, on 1080x1920 with highlight (100,200,500,600): top is y 0..200, left is
            // x 0..100 and right x 500..1080 for y 200..600, bottom is y 600..1920.
            if (shadowVisible) {
                Rect top = new Rect(0, 0, wid, highlightRect.top);
                canvas.drawRect(top, maskPaint);

                Rect left = new Rect(0, highlightRect.top, highlightRect.left, highlightRect.bottom);
                canvas.drawRect(left, maskPaint);

                Rect right = new Rect(highlightRect.right, highlightRect.top, wid, highlightRect.bottom);
                canvas.drawRect(right, maskPaint);

                Rect bottom = new Rect(0, highlightRect.bottom, wid, hei);
                canvas.drawRect(bottom, maskPaint);
            }

        } else if (dottedRect != null) {
            canvas.drawRect(dottedRect, dottedPaint);
        }
    }

    public void setDottedRect(Rect dottedRect) {
        this.dottedRect = dottedRect;
        invalidate();
    }

    public void setRect(Rect rect) {
        highlightRect = rect;
        invalidate();
    }

    public void setRectColor(int color) {
        rectPaint.setColor(color);
        invalidate();
    }


    public void setShadowVisible(boolean visible) {
        shadowVisible = visible;
        invalidate();
    }

    /**
     * Updates both paints, but the new width only shows at the next redraw, since this does not
     * call invalidate.
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        rectPaint.setStrokeWidth(strokeWidth);
        dottedPaint.setStrokeWidth(this.strokeWidth);
    }
}
