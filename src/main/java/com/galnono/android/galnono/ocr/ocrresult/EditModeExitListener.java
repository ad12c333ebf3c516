/*
 * Called when the image widget leaves edit mode: takes a snapshot of the widget's shown bitmap at
 * that moment and posts an ApplyEditedBitmapTask to the main handler to write it back and close
 * the window.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import com.galnono.android.FooApp;
import com.galnono.android.widget.imgwidget.FVImageWidget;

import app.view.ExitListener;
import app.model.FloatWindow;

class EditModeExitListener implements ExitListener {
    final OpenImageEditorListener openListener;
    final FVImageWidget widget;
    final FloatWindow floatWindow;

    EditModeExitListener(OpenImageEditorListener openImageEditorListener, FVImageWidget fVImageWidget, FloatWindow floatWindow) {
        this.openListener = openImageEditorListener;
        this.widget = fVImageWidget;
        this.floatWindow = floatWindow;
    }

    @Override
    public void onExit() {
        // The bitmap is read now, on the caller's thread, and handed to the task as a fallback for
        // when the widget shows none by the time the task runs.
        FooApp.mainHandler.post(new ApplyEditedBitmapTask(this, this.widget.getShownBitmap()));
    }
}
