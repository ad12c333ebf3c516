/*
 * Exit listener for an FVImageWidget. On exit it reads the widget's shown bitmap and AI-explain
 * flag, then posts an ImageSaveTask to the main handler to act on them.
 */
package com.galnono.android.galnono;

import android.graphics.Bitmap;

import app.view.ExitListener;

import com.galnono.android.FooApp;
import com.galnono.android.widget.imgwidget.FVImageWidget;

class ImageCaptureCallback implements ExitListener {

    final ShowWidgetTask task;
    final FVImageWidget widget;

    ImageCaptureCallback(ShowWidgetTask task, FVImageWidget widget) {
        this.task = task;
        this.widget = widget;
    }

    @Override
    public void onExit() {
        // Captured at exit; ImageSaveTask reads the shown bitmap again and falls back to this one
        // only when that later read gives null.
        Bitmap shot = widget.getShownBitmap();
        boolean aiExplain = widget.aiExplainRequested;
        FooApp.mainHandler.post(new ImageSaveTask(this, shot, aiExplain));
    }
}
