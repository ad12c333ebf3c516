/*
 * Posted by VideoSizeListener once per video when size limiting is on. It sets the widget's
 * sizeLimitMode from the host's landscape state (2 if landscape, 1 otherwise) and installs a
 * VideoWndSizeLimiter built from the reported video size on the float window.
 */
package com.galnono.android.widget;

import com.galnono.android.FooApp;

import app.model.FloatWindow;
import app.model.FloatWindowManager;

class SizeLimitRunnable implements Runnable {
    final VideoSizeListener listener;
    final int width;
    final int height;

    SizeLimitRunnable(VideoSizeListener listener, int width, int height) {
        this.listener = listener;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        this.listener.widget.sizeLimitMode = FooApp.WebWidgetHelper.isLandscape() ? 2 : 1;
        FloatWindow wnd = FloatWindowManager.getWindowOf(this.listener.widget);
        if (wnd != null) {
            wnd.setWndSizeLimiter(new VideoWndSizeLimiter(this));
        }
    }
}
