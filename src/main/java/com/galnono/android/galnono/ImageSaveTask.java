/*
 * Finishes an image-widget session posted by ImageCaptureCallback. When the widget has a pending
 * save, it leaves edit mode, recycles the widget and takes its current bitmap, or the one captured
 * at exit. A transparent drawing is handed to OcrBitmapResultCallback to be drawn over a chosen
 * background. Any other drawing is flattened onto white and either sent to a new AI chat or shown
 * as an image candidate. The stub's main window is then dismissed when present.
 */
package com.galnono.android.galnono;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import app.ai.AiChatTask;
import app.ai2.AbstractAiClient;
import app.capture.ImageCandidate;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.ocr.ocrresult.OcrResultPanel;
import com.galnono.android.galnono.ocr.ocrresult.TextResultDialog;
import com.galnono.android.widget.imgwidget.FVImageWidget;

import java.util.ArrayList;
import java.util.List;

class ImageSaveTask implements Runnable {

    final ImageCaptureCallback captureCallback;
    final Bitmap shot;
    final boolean aiExplain;

    ImageSaveTask(ImageCaptureCallback captureCallback, Bitmap shot, boolean aiExplain) {
        this.captureCallback = captureCallback;
        this.shot = shot;
        this.aiExplain = aiExplain;
    }

    @Override
    public void run() {
        FVImageWidget widget = captureCallback.widget;
        if (widget.pendingSave) {
            // This is read before setEditMode(false) and recycle() run.
            Bitmap currentBitmap = widget.getShownBitmap();
            widget.setEditMode(false);
            widget.recycle();

            if (currentBitmap == null) currentBitmap = shot;
            if (currentBitmap != null) {
                // Drawings on a transparent background go through OcrBitmapResultCallback, which
                // composites them over a screenshot. The window is dismissed first, and the return
                // skips the final dismiss.
                if (captureCallback.widget.transparentBackground) {
                    if (captureCallback.task.mainUiStub.mainWindow != null) {
                        captureCallback.task.mainUiStub.mainWindow.dismiss();
                    }

                    // The result reaches OcrBitmapResultCallback.onData, which draws currentBitmap
                    // over the image found at the returned path.
                    FooApp.WebWidgetHelper.showError(15, null, "savebmp:false", new OcrBitmapResultCallback(this, currentBitmap));
                    return;
                }

                // Flatten onto a white background
                Bitmap destBitmap = Bitmap.createBitmap(currentBitmap.getWidth(), currentBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(destBitmap);
                // White is filled before the source is drawn at (0,0), so transparent pixels end
                // up white. The copy has the source's size: for example, a 1080x2400 drawing gives
                // a 1080x2400 opaque result.
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(currentBitmap, 0, 0, null);

                if (aiExplain) {
                    int aiType = AbstractAiClient.getClientType();
                    AiChatTask aiTask = new AiChatTask(aiType);
                    TextResultDialog outputView = aiTask.getOutputView();
                    outputView.setAiButtonsVisible(false);
                    outputView.setDoneVisible(true);
                    // The AI request gets a temp file made from currentBitmap, not from the
                    // white-flattened destBitmap.
                    aiTask.sendMessage(OcrResultPanel.saveTempImage(currentBitmap));
                } else {
                    List candidates = new ArrayList<>();
                    candidates.add(new ImageCandidate(destBitmap, null));
                    // A failure while showing the candidate is dropped, so the window below still
                    // gets dismissed.
                    try { captureCallback.task.mainUiStub.showItems(candidates, true); } catch (Exception ignored) { }
                }
            }
        }
        // This is reached when no save was pending, when no bitmap was available, or after a
        // non-transparent save.
        if (captureCallback.task.mainUiStub.mainWindow != null) {
            captureCallback.task.mainUiStub.mainWindow.dismiss();
        }
    }
}
