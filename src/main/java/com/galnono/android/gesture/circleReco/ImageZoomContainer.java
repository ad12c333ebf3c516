package com.galnono.android.gesture.circleReco;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import callback.BackHandler;

/**
 * Wraps the FrameLayout used for the zoomed image view. The back key goes to a callback, and touch
 * events pass through an optional interceptor before normal dispatch.
 */
public class ImageZoomContainer extends FrameLayout {
    private BackHandler backPressListener = null;

    public ImageZoomContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface TouchInterceptor {
        boolean intercept(MotionEvent event);
    }
    private TouchInterceptor touchInterceptor;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key-down is always consumed here, even when no listener is set. The listener's
        // return value is ignored, and the key-up event still goes through normal dispatch.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (backPressListener != null) {
                backPressListener.isBackHandled();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The interceptor sees every touch event first. When it returns true, child views never get
     * the event and this method reports it as handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean v = (touchInterceptor != null && touchInterceptor.intercept(ev));
        if (!v)
            return super.dispatchTouchEvent(ev);
        else
            return v;
    }

    public void setBackPressInterface(BackHandler backPressInterface) {
        this.backPressListener = backPressInterface;
    }

    public void setOnDispatchTouchEvent(TouchInterceptor interceptor) {
        touchInterceptor = interceptor;
    }
}
