/*
 * Opens the candidate's image in an editor inside a new full-screen float window. On click it
 * hides the panel's popup if showing, inflates and sets up an image widget, and marks the panel as
 * editing. It then wraps the widget in an EditWidgetView as window content and shows the window.
 * The widget then gets an EditModeExitListener tied to this window, and its bitmap last. Leaving
 * edit mode therefore writes the result back through ApplyEditedBitmapTask and dismisses the same
 * window.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.view.View;
import android.view.ViewGroup;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.imgwidget.FVImageWidget;

import app.capture.CandidateData;
import app.capture.ImageCandidate;
import app.theme.ThemeLayoutInflater;
import app.model.FloatWindow;

class OpenImageEditorListener implements View.OnClickListener {
    final ResultActionListener actionListener;
    final CandidateData candidate;

    OpenImageEditorListener(ResultActionListener resultPanel, CandidateData candidate) {
        this.actionListener = resultPanel;
        this.candidate = candidate;
    }

    @Override
    public void onClick(View view) {
        if (OcrResultPanel.getPopupPanelFrom(this.actionListener.panel) != null && OcrResultPanel.getPopupPanelFrom(this.actionListener.panel).isShowing()) {
            OcrResultPanel.getPopupPanelFrom(this.actionListener.panel).hide();
        }
        // The content container is passed only as the parent for layout params; attachToRoot is
        // false, and the widget is placed in the float window instead.
        FVImageWidget fVImageWidget = (FVImageWidget) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.image_widget, this.actionListener.panel.getContentContainer(), false);
        fVImageWidget.setTag(StoragePaths.marker);
        fVImageWidget.initViews(true);
        // Save and settings controls are hidden; the edited bitmap reaches the candidate through
        // the exit listener rather than a save from the widget.
        fVImageWidget.setSaveVisible(false);
        fVImageWidget.setSettingVisible(false);
        OcrResultPanel.setEditingImage(this.actionListener.panel, true);
        EditWidgetView editWidgetView = new EditWidgetView(this, fVImageWidget);
        FloatWindow createFloatWindow = FooApp.floatWindowManager.createWindow(FooApp.context);
        createFloatWindow.setContentView(editWidgetView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        createFloatWindow.attachToWindow();
        createFloatWindow.show();
        // Set only after the window exists, because the listener must hold the window to dismiss
        // it.
        fVImageWidget.setEditModeExitListener(new EditModeExitListener(this, fVImageWidget, createFloatWindow));
        fVImageWidget.exitPending = true;
        // The cast assumes an ImageCandidate; the bitmap is set last, once the exit listener and
        // exitPending are in place.
        fVImageWidget.setBitmap(((ImageCandidate) this.candidate).getEditBitmap());
    }
}
