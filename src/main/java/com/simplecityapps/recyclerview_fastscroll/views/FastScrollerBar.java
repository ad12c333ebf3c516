/*
 * Provides a View that draws a fast-scroll bar and routes touches to the BarFastScroller it
 * creates in its constructor. A FastScrollerHelper set from outside supplies the thumb's top
 * offset and section names. The overridden invalidate, which onLayout also calls, repositions the
 * thumb through the helper before redrawing, so the helper must be set before the first layout.
 * handleTouch records the down point and last y and passes them on with each event.
 */
package com.simplecityapps.recyclerview_fastscroll.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;

import app.util2.LocaleUtils;

public class FastScrollerBar extends View {
    interface OnEnableChangeCallback {
        void onEnableChanged(boolean enable);
    }

    /**
     * Created in the constructor, so it is non-null for the life of the view.
     */
    public BarFastScroller fastScroller;
    /**
     * Dereferenced by updateThumbPosition and the section-name methods without a null check, so a
     * NullPointerException follows if these run before setFastScrollerHelper.
     */
    private FastScrollerHelper helper;
    private OnEnableChangeCallback enableCallback;
    private int downX;
    private int downY;
    private int lastY;
    private boolean enabled = true;

    public FastScrollerBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScrollerBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fastScroller = new BarFastScroller(getContext(), this, attrs);
    }

    public void setDraggingOnActionDown(boolean draggable) {
        fastScroller.enableDraggingOnActionDown(draggable);
    }

    public String getSectionNameAt(int x, int y) {
        return helper.getSectionNameAt(x, y);
    }

    /**
     * Returns true when the scroller was dragging before or after this event, so the gesture stays
     * claimed through its final UP. Otherwise it returns false. A disabled bar returns false at
     * once.
     */
    public boolean handleTouch(MotionEvent ev) {
        if (!enabled)
            return false;
        final int action = ev.getAction();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        final boolean wasDragging = fastScroller.isDragging();
        boolean hit = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                lastY = y;
                downY = y;
                // On DOWN the down y and current y are the same value.
                fastScroller.handleTouchEvent(ev, x, y, y);
                break;
            case MotionEvent.ACTION_MOVE:
                lastY = y;
                // Passes the original down point together with the current y, so the scroller can
                // measure the drag from its start.
                fastScroller.handleTouchEvent(ev, downX, downY, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                // CANCEL and UP reuse the y recorded by the last DOWN or MOVE rather than the
                // event's own y.
                fastScroller.handleTouchEvent(ev, downX, downY, lastY);
                break;
            case MotionEvent.ACTION_UP:
                fastScroller.handleTouchEvent(ev, downX, downY, lastY);
                break;
            default:
                break;
        }
        if (wasDragging || fastScroller.isDragging()) {
            return true;
        }
        return hit;
    }

    /**
     * Calls the parent invalidate directly, which skips the thumb update done by the override
     * below.
     */
    public void redraw() {
        super.invalidate();
    }

    public boolean isScrollerEnabled() {
        return enabled;
    }

    public void updateThumbPosition() {
        int y = helper.getThumbTop();
        fastScroller.setThumbPosition(getScrollBarX(), y);
    }

    public void moveThumbTo(int y) {
        fastScroller.setThumbPosition(getScrollBarX(), y);
    }

    public int getScrollBarThumbHeight() {
        return fastScroller.getThumbHeight();
    }

    public int getScrollBarWidth() {
        return fastScroller.getWidth();
    }

    /**
     * Pins the bar to the left edge in RTL and to the right edge otherwise. For example, a width
     * of 1080 and a scroller width of 40 give x = 1040.
     */
    public int getScrollBarX() {
        if (LocaleUtils.isRtl) {
            return 0;
        }
        return getWidth() - fastScroller.getWidth();
    }

    public String getSectionNameFromOffset(float offset, boolean forceUpdate) {
        return helper.scrollToPositionAtProgress(offset, forceUpdate);
    }

    /**
     * Syncs the thumb to the helper's position before each redraw.
     */
    @Override
    public void invalidate() {
        updateThumbPosition();
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        fastScroller.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Repositions the thumb after every layout pass, since the view's width feeds
        // getScrollBarX.
        invalidate();
    }

    public void setAutoHideDelay(int autoHideDelayInMillis) {
        fastScroller.setAutoHideDelay(autoHideDelayInMillis);
    }

    public void setAutoHideEnabled(boolean autoHideEnabled) {
        fastScroller.setAutoHideEnabled(autoHideEnabled);
    }

    /**
     * Notifies the callback on every call, even when the value does not change.
     */
    public void setEnable(boolean enable) {
        enabled = enable;
        if (enableCallback != null) {
            enableCallback.onEnableChanged(enable);
        }
    }

    public void setFastScrollerHelper(FastScrollerHelper fastScrollerHelper) {
        this.helper = fastScrollerHelper;
    }

    public void setOnEnableChangeCallback(OnEnableChangeCallback callback) {
        enableCallback = callback;
    }

    public void setPopupBgColor(@ColorInt int color) {
        fastScroller.setPopupBgColor(color);

    }

    public void setPopupTextColor(@ColorInt int color) {
        fastScroller.setPopupTextColor(color);
    }
}
