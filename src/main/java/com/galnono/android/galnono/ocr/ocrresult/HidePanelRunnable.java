package com.galnono.android.galnono.ocr.ocrresult;

class HidePanelRunnable implements Runnable {
    final TextSelectPanelListener textSelectPanelListener;

    HidePanelRunnable(TextSelectPanelListener textResultDialog) {
        this.textSelectPanelListener = textResultDialog;
    }

    @Override
    public void run() {
        // Same order as the dismiss case: the panel goes away, then the pending action runs.
        this.textSelectPanelListener.dialog.dismissPanel(false, true);
        TextResultDialog.runPendingAction(this.textSelectPanelListener.dialog);
    }
}
