package com.galnono.android.galnono.ocr.ocrresult;

class HidePanelRunnable implements Runnable {
    final TextSelectPanelListener this$1;

    HidePanelRunnable(TextSelectPanelListener textResultDialog) {
        this.this$1 = textResultDialog;
    }

    @Override
    public void run() {
        // Same order as the dismiss case: the panel goes away, then the pending action runs.
        this.this$1.dialog.dismissPanel(false, true);
        TextResultDialog.runPendingAction(this.this$1.dialog);
    }
}
