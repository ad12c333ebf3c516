/*
 * A LinearLayout that paints decorations over its children and can hand touch events to an outside
 * listener before the children see them. In normal mode it strokes an outline of the whole view
 * and an optional thicker left edge. In rect mode, set by setRects, it fills every vertical band
 * outside a list of rectangles and outlines each rectangle.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import app.util2.ViewDimens;

public class BorderLinearLayout extends LinearLayout {
    /**
     * One Paint, created lazily in dispatchDraw and reconfigured for each shape.
     */
    Paint paint;
    int borderColor = 0;
    int borderWidth = 2;
    int leftBorderColor = 0;
    boolean showLeftBorder = true;

    public BorderLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowLeftBorder(boolean show) {
        showLeftBorder = show;
    }

    boolean rectMode;
    int fillColor;
    int rectBorderColor;
    int rectBorderWidth = ViewDimens.dpToPx(3);
    List<Rect> rects;

    public void setRects(boolean rectMode, int fillColor, List<Rect> list, int borderColor) {
        this.rectMode = rectMode;
        this.fillColor = fillColor;
        this.rectBorderColor = borderColor;
        rects = list;
        postInvalidate();
    }

    public void setBorder(int color, int width) {
        borderColor = color;
        // A width of zero or less falls back to 2 pixels.
        borderWidth = width > 0 ? width : 2;
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after super puts the decorations on top of the children.
        super.dispatchDraw(canvas);
        if (!rectMode) {
            if (borderColor != 0) {
                if (paint == null) {
                    paint = new Paint();
                }
                paint.setStrokeWidth(borderWidth);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(borderColor);
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            }
            if (leftBorderColor != 0 && showLeftBorder) {
                if (paint == null) {
                    paint = new Paint();
                }

                // The left edge is 2 pixels wider than the outline; the stroke is centred on x=0,
                // so about half of it falls outside the view.
                paint.setStrokeWidth(borderWidth + 2);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(leftBorderColor);
                canvas.drawLine(0, 0, 0, getHeight(), paint);
            }
        } else {
            if (paint == null)
                paint = new Paint();
            int lastBottom = 0;
            // Rect mode needs rects to be non-null and ordered top to bottom; e.g. height 100 with
            // rects 10–30 and 50–70 fills bands 0–10 and 30–50 here, and 70–100 after the loop.
            for(int i = 0; i < rects.size(); i++) {
                Rect r = rects.get(i);
                if (r.top > lastBottom) {
                    paint.setColor(fillColor);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(0, lastBottom, getWidth(), r.top, paint);
                }

                if (rectBorderColor != 0) {
                    paint.setColor(rectBorderColor);
                    paint.setStrokeWidth(rectBorderWidth);
                    paint.setStyle(Paint.Style.STROKE);
                    // The outline is inset by half the stroke width so the whole 3dp stroke stays
                    // inside both the rectangle and the view.
                    canvas.drawRect(rectBorderWidth / 2, r.top + rectBorderWidth / 2, getWidth() - rectBorderWidth / 2, r.bottom -  rectBorderWidth / 2, paint);
                }
                lastBottom = r.bottom;
            }

            if (lastBottom < getHeight()) {
                paint.setColor(fillColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, lastBottom, getWidth(), getHeight(), paint);
            }
        }


    }

    View.OnTouchListener touchListener = null;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener sees each event before the children and receives a null view; returning
        // true consumes the event.
        if (touchListener != null && touchListener.onTouch(null, ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setDispatchTouchEventListener(View.OnTouchListener l) {
        touchListener = l;
    }

    /**
     * No redraw is requested here, so the new colour appears on the next draw.
     */
    public void setLeftBorderColor(int color) {
        leftBorderColor = color;
    }
}
