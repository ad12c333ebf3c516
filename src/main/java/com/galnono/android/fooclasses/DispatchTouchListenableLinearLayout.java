/*
 * Linear layout that hands each touch event to an optional listener before dispatching it to its
 * children as usual. The listener cannot consume the event or change the outcome, since the return
 * value always comes from the superclass.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class DispatchTouchListenableLinearLayout extends LinearLayout {
    public interface OnDispatchTouchEventListener{
        void dispatchTouchEvent(MotionEvent ev);
    }

    private OnDispatchTouchEventListener dispatchTouchListener;
    public DispatchTouchListenableLinearLayout(Context context, AttributeSet attrs) {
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
