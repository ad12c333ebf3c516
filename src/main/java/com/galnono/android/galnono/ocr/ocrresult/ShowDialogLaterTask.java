/*
 * Shows the panel again; ShowMainUiRunnable posts it 800 ms after the main UI accepts the text
 * action.
 */
package com.galnono.android.galnono.ocr.ocrresult;

class ShowDialogLaterTask implements Runnable {
    final ShowMainUiRunnable showRunnable;

    ShowDialogLaterTask(ShowMainUiRunnable showMainUiRunnable) {
        this.showRunnable = showMainUiRunnable;
    }

    @Override
    public void run() {
        this.showRunnable.actionListener.panel.show();
    }
}
