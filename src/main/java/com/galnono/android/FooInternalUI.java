/*
 * Base frame view for in-app panels: it swallows Back presses, notifies registered listeners when
 * dismiss is called, and offers empty configuration and window-event hooks for subclasses.
 */
package com.galnono.android;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import callback.BackHandler;
import callback.DismissListener;
import callback.DismissListener2;
import app.util2.TypedMap;

public class FooInternalUI extends FrameLayout implements BackHandler, DismissListener {

    protected Context context;
    public View view;
    private List dismissListeners = null;

    public FooInternalUI(Context context) {
        super(context);
        this.context = context;
    }

    public FooInternalUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Returns false, so callers treat Back as not handled unless a subclass overrides this.
     */
    @Override
    public boolean isBackHandled() {
        return false;
    }

    public void onConfigChanged(Configuration config) {

    }

    public void onWindowEvent(int winId, TypedMap winEventParames) {

    }

    /**
     * The list is created on first use; adding the same listener again has no effect.
     */
    public void addDismissListener(DismissListener2 l) {
        if (dismissListeners == null)
            dismissListeners = new ArrayList();

        if (!dismissListeners.contains(l))
            dismissListeners.add(l);
    }

    /**
     * Only notifies the listeners, in the order they were added; it neither removes nor hides the
     * view, and it does nothing when no listener was added.
     */
    @Override
    public void dismiss() {
        if (null == dismissListeners) return;
        for (DismissListener2 l : (List<DismissListener2>) dismissListeners) {
            l.onDismiss();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes the Back key's ACTION_DOWN so child views never receive it; the ACTION_UP still
        // goes through normal dispatch.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
