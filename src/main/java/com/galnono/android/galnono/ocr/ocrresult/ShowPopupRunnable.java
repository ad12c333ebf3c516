package com.galnono.android.galnono.ocr.ocrresult;

class ShowPopupRunnable implements Runnable {
    final OpenTargetRunnable this$3;
    ShowPopupRunnable(OpenTargetRunnable targetRunnable) {
        this.this$3 = targetRunnable;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Shows the popup again after openTarget returns 0 or 1; it is posted 800 ms later.
        this.this$3.this$2.this$1.dialog.show();
    }
}
