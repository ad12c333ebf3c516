/*
 * Scroll view that can paint highlight bands over its content and forwards touch and scroll
 * notifications. setHighlightRects supplies a list of Rect bands. After the children are drawn,
 * dispatchDraw fills each gap between bands with fillColor and outlines each band with
 * borderColor. isPositionFree tells whether a y value falls outside every band. Both walk the list
 * in order, so bands are expected sorted by top and not overlapping.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import app.util2.ViewDimens;
import com.galnono.android.widget.FastScrollScrollView;

public class FVScrollView extends FastScrollScrollView {
    public interface OnScrollChangedListener{
        void onScrolled(int l, int t, int oldl, int oldt);
    }
    /**
     * Raw list of Rect; entries are cast on each read.
     */
    List rects;
    boolean showRects;
    int fillColor;
    int borderColor;
    int strokeWidth = ViewDimens.dpToPx(3);

    Paint paint;
    OnScrollChangedListener scrollListener;

    public FVScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    View.OnTouchListener dispatchTouchListener = null;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        int lastBottom = 0;
        // With show true the list must be non-null, since it is read without a check.
        if(showRects){
            if(paint == null){
                paint = new Paint();
            }
            for(int i =0; i < rects.size() ;i ++){
                Rect rect =(Rect) rects.get(i);
                if(rect.top > lastBottom){
                    paint.setColor(fillColor);
                    paint.setStyle(Paint.Style.FILL);
                    // The fill stops one pixel above the band, so it does not touch the band's top
                    // edge.
                    canvas.drawRect(0,lastBottom, getWidth(),rect.top -1, paint);
                }

                if(borderColor != Color.TRANSPARENT){
                    paint.setColor(borderColor);
                    paint.setStrokeWidth(strokeWidth);
                    paint.setStyle(Paint.Style.STROKE);
                    // Inset by half the stroke so the outline lies inside the band.
                    canvas.drawRect(strokeWidth/2,rect.top +strokeWidth/2, getWidth() - strokeWidth/2,rect.bottom - strokeWidth/2, paint);
                }

                lastBottom = rect.bottom;
            }

            // Covers the area below the last band down to the view height.
            if(lastBottom < getHeight()) {
                paint.setColor(fillColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, lastBottom, getWidth(), getHeight(), paint);
            }

        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(dispatchTouchListener != null){
            // A true return consumes the event, so neither the scroll view nor its children see
            // it. The listener receives null as the view.
            if(dispatchTouchListener.onTouch(null, ev))
                return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setHighlightRects(boolean show, int color, List rects, int rectBorderColor){
        showRects = show;
        fillColor = color;
        borderColor = rectBorderColor;
        this.rects = rects;
        this.postInvalidate();
    }

    public boolean isPositionFree(int pos){
        if(rects == null){
            return true;
        }
        for(int i =0; i < rects.size() ;i ++) {
            // With bands [100,200) and [300,400), 150 returns false. 250 passes the first band and
            // returns true before the second, and 450 runs past all bands to true.
            if (pos < ((Rect)rects.get(i)).top)
                return true;

            if (pos < ((Rect)rects.get(i)).bottom)
                return false;
        }
        return true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if(scrollListener != null){
            scrollListener.onScrolled(l, t, oldl, oldt);
        }
    }

    public void    setDispatchTouchEventListener(View.OnTouchListener l){
        dispatchTouchListener = l;
    }

    public void setScrollListener(OnScrollChangedListener l){
        scrollListener = l;
    }

}
