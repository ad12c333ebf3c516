package com.galnono.android.galnono.ocr.ocrresult;

class DismissPanelRunnable implements Runnable {
    final TextSelectPanelListener textSelectPanelListener;

    DismissPanelRunnable(TextSelectPanelListener textResultDialog) {
        this.textSelectPanelListener = textResultDialog;
    }

    @Override
    public void run() {
        // The panel is dismissed before the pending action runs, never after.
        this.textSelectPanelListener.dialog.dismissPanel(false, true);
        TextResultDialog.runPendingAction(this.textSelectPanelListener.dialog);
    }
}
