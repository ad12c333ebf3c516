package com.galnono.android.galnono.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.galnono.android.FooApp;

public class FooMainWndUI extends FooPluginWndUI {
    public FooMainWndUI(Context context, AttributeSet attrs) {
        super(context,attrs);
    }
    @Override
    public boolean setAutoDismiss(boolean autoDismiss) {
        // When the request equals isModal(), super is skipped and false is returned. A true
        // request still refreshes the host window.
        if (autoDismiss == isModal()) {
            if (autoDismiss) {
                FooApp.floatWindowManager.reorderWindows(this, autoDismiss);
            }
            return false;
        }
        return super.setAutoDismiss(autoDismiss);
    }

    /**
     * Pins this window and enables auto dismiss when the main interface is visible
     * and the dialog host does not report this window as showing.
     */
    public void showMainWnd() {
        // FooApp.WebWidgetHelper must be non-null here.
        if (!FooApp.WebWidgetHelper.isVisible() || FooApp.floatWindowManager.isWindowShowing(this)) {
            return;
        }

        setPinned(true);
        setAutoDismiss(true);
    }

}
