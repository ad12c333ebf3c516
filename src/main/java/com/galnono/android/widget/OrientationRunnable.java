/*
 * Posted by VideoSizeListener while auto orientation is on; it sets the float window's gravity
 * from the widget's current video shape: 2 when wider than tall, otherwise 1.
 */
package com.galnono.android.widget;

import app.model.FloatWindow;
import app.model.FloatWindowManager;

class OrientationRunnable implements Runnable {
    final VideoSizeListener listener;

    OrientationRunnable(VideoSizeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        FloatWindow wnd = FloatWindowManager.getWindowOf(this.listener.widget);
        if (wnd != null) {
            FVVideoWidget widget = this.listener.widget;
            wnd.setWindowGravity(widget.videoWidth > widget.videoHeight ? 2 : 1);
        }
    }
}
