/*
 * Frame layout that reports each touch event passing through dispatchTouchEvent to an optional
 * listener before normal dispatch. The listener only observes: its callback returns nothing, so it
 * cannot consume the event, and children still receive it.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class DispatchTouchListenableFrameLayout extends FrameLayout {
    public interface OnDispatchTouchEventListener{
        void dispatchTouchEvent(MotionEvent ev);
    }

    private OnDispatchTouchEventListener dispatchTouchListener;
    public DispatchTouchListenableFrameLayout(Context context) {
        super(context);
    }

    public DispatchTouchListenableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(dispatchTouchListener != null){
            dispatchTouchListener.dispatchTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Passing null removes the listener.
     */
    public void setOnDispatchTouchEventListener(OnDispatchTouchEventListener l){
        dispatchTouchListener = l;
    }

}
