/*
 * Runs on the main thread after the image editor leaves edit mode. It writes a bitmap back to the
 * candidate, along with the widget's pending-save flag: the bitmap the widget shows, or else the
 * one captured at exit. The float window is dismissed in every case.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.graphics.Bitmap;

import app.capture.ImageCandidate;

class ApplyEditedBitmapTask implements Runnable {
    final EditModeExitListener exitListener;
    final Bitmap bitmap;

    ApplyEditedBitmapTask(EditModeExitListener editModeExitListener, Bitmap bitmap) {
        this.exitListener = editModeExitListener;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // Read first, because the two calls below change the widget's state.
        Bitmap shownBitmap = this.exitListener.widget.getShownBitmap();
        this.exitListener.widget.setEditMode(false);
        this.exitListener.widget.recycle();
        // fall back to the bitmap captured when edit mode was left
        if (shownBitmap == null) {
            shownBitmap = this.bitmap;
        }
        // If both bitmaps are null, the candidate is left untouched and only the window is
        // dismissed.
        if (shownBitmap != null) {
            ((ImageCandidate) this.exitListener.openListener.candidate).needsSave = this.exitListener.widget.pendingSave;
            ((ImageCandidate) this.exitListener.openListener.candidate).updateBitmap(shownBitmap, null, null, null, true);
        }
        this.exitListener.floatWindow.dismiss();
    }
}
