package com.galnono.android.galnono.ocr.ocrresult;

class FinishLoadingRunnable implements Runnable {
    final TextSelectPanelListener this$1;

    FinishLoadingRunnable(TextSelectPanelListener textResultDialog) {
        this.this$1 = textResultDialog;
    }

    @Override
    public void run() {
        // Loading is cleared first, so the pending action starts from a non-loading dialog.
        this.this$1.dialog.setLoading(false);
        TextResultDialog.runPendingAction(this.this$1.dialog);
    }
}
