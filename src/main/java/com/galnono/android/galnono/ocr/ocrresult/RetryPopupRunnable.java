package com.galnono.android.galnono.ocr.ocrresult;

class RetryPopupRunnable implements Runnable {
    final OpenTargetRunnable openTargetRunnable;
    RetryPopupRunnable(OpenTargetRunnable targetRunnable) {
        this.openTargetRunnable = targetRunnable;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Runs 200 ms after a RemoteException; it shows the popup again without calling openTarget
        // a second time.
        this.openTargetRunnable.openTextRunnable.textSelectPanelListener.dialog.show();
    }
}
