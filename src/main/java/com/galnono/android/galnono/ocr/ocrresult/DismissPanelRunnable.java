package com.galnono.android.galnono.ocr.ocrresult;

class DismissPanelRunnable implements Runnable {
    final TextSelectPanelListener this$1;

    DismissPanelRunnable(TextSelectPanelListener textResultDialog) {
        this.this$1 = textResultDialog;
    }

    @Override
    public void run() {
        // The panel is dismissed before the pending action runs, never after.
        this.this$1.dialog.dismissPanel(false, true);
        TextResultDialog.runPendingAction(this.this$1.dialog);
    }
}
