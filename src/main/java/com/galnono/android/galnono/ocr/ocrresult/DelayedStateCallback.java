/*
 * Listens for show and hide status events, waits 100 ms on the dialog's handler, and then marks
 * the dialog active or inactive, but only if the dialog is still shown when the delay ends.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import callback.StatusCallback;

class DelayedStateCallback implements StatusCallback {
    final TextResultDialog dialog;

    DelayedStateCallback(TextResultDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onHide(Object obj) {
        TextResultDialog.getHandler(this.dialog).postDelayed(() -> {
            if (dialog.isShown()) {
                TextResultDialog.setActive(this.dialog, false);
            }
        }, 100);
    }

    @Override
    public void onShow(Object obj) {
        TextResultDialog.getHandler(this.dialog).postDelayed(() -> {
            if (dialog.isShown()) {
                TextResultDialog.setActive(this.dialog, true);
            }
        }, 100);
    }
}
