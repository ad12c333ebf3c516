package com.galnono.android.galnono.ocr.ocrresult;

class ShowPopupRunnable implements Runnable {
    final OpenTargetRunnable openTargetRunnable;
    ShowPopupRunnable(OpenTargetRunnable targetRunnable) {
        this.openTargetRunnable = targetRunnable;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Shows the popup again after openTarget returns 0 or 1; it is posted 800 ms later.
        this.openTargetRunnable.openTextRunnable.textSelectPanelListener.dialog.show();
    }
}
