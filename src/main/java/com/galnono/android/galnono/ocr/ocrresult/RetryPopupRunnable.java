package com.galnono.android.galnono.ocr.ocrresult;

class RetryPopupRunnable implements Runnable {
    final OpenTargetRunnable this$3;
    RetryPopupRunnable(OpenTargetRunnable targetRunnable) {
        this.this$3 = targetRunnable;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Runs 200 ms after a RemoteException; it shows the popup again without calling openTarget
        // a second time.
        this.this$3.this$2.this$1.dialog.show();
    }
}
