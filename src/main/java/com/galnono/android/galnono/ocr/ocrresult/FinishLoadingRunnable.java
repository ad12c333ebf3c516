package com.galnono.android.galnono.ocr.ocrresult;

class FinishLoadingRunnable implements Runnable {
    final TextSelectPanelListener textSelectPanelListener;

    FinishLoadingRunnable(TextSelectPanelListener textResultDialog) {
        this.textSelectPanelListener = textResultDialog;
    }

    @Override
    public void run() {
        // Loading is cleared first, so the pending action starts from a non-loading dialog.
        this.textSelectPanelListener.dialog.setLoading(false);
        TextResultDialog.runPendingAction(this.textSelectPanelListener.dialog);
    }
}
