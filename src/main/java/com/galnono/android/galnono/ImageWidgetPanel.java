/*
 * Wraps an FVImageWidget as the content of the stub's main window. Back presses go to the widget.
 * Destroying the content destroys the widget and clears the stub's mainWindow reference.
 */
package com.galnono.android.galnono;

import android.content.res.Configuration;
import android.view.View;

import app.model.WindowContent;

import com.galnono.android.widget.imgwidget.FVImageWidget;

class ImageWidgetPanel implements WindowContent {

    final ShowWidgetTask task;
    final FVImageWidget widget;

    ImageWidgetPanel(ShowWidgetTask task, FVImageWidget widget) {
        this.task = task;
        this.widget = widget;
    }

    @Override
    public View getView() {
        return widget;
    }

    @Override
    public void onConfigurationChanged2(Configuration newConfig, boolean inMultiWindowMode) {
    }

    @Override
    public boolean handleBack() {
        // While the main window is full screen, back is consumed without reaching the widget.
        if (task.mainUiStub.mainWindow != null && task.mainUiStub.mainWindow.isFullScreen()) {
            return true;
        }
        if (widget.handleBack()) {
            return true;
        }
        // When the widget does not take back itself, confirmExit decides whether the press is
        // consumed.
        return widget.confirmExit();
    }

    @Override
    public void onDestroy() {
        widget.onDestroy();
        // With the reference cleared, the null checks in ImageSaveTask skip dismissing a window
        // that is already gone.
        task.mainUiStub.mainWindow = null;
    }
}
