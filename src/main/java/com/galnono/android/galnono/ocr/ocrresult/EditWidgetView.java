/*
 * Adapts the image widget to the float window's content interface. The widget itself is the view
 * and destroy is forwarded to it. Back presses go first to the widget's own handling, then to its
 * exit confirmation.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.content.res.Configuration;
import android.view.View;

import com.galnono.android.widget.imgwidget.FVImageWidget;

import app.model.WindowContent;

class EditWidgetView implements WindowContent {
    final OpenImageEditorListener listener;
    final FVImageWidget widget;

    EditWidgetView(OpenImageEditorListener openImageEditorListener, FVImageWidget fVImageWidget) {
        this.listener = openImageEditorListener;
        this.widget = fVImageWidget;
    }

    @Override
    public void onDestroy() {
        this.widget.onDestroy();
    }

    @Override
    public View getView() {
        return this.widget;
    }

    @Override
    public void onConfigurationChanged2(Configuration configuration, boolean z) {
    }

    @Override
    public boolean handleBack() {
        // Back is consumed if either call returns true; only when both return false is it left to
        // the window.
        if (this.widget.handleBack()) {
            return true;
        }
        if (this.widget.confirmExit()) {
            return true;
        }
        return false;
    }
}
