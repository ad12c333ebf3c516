/*
 * Shows the panel again; ShowMainUiRunnable posts it 200 ms after the remote call throws
 * RemoteException.
 */
package com.galnono.android.galnono.ocr.ocrresult;

class ShowDialogRetryTask implements Runnable {
    final ShowMainUiRunnable showRunnable;

    ShowDialogRetryTask(ShowMainUiRunnable showMainUiRunnable) {
        this.showRunnable = showMainUiRunnable;
    }

    @Override
    public void run() {
        this.showRunnable.actionListener.panel.show();
    }
}
