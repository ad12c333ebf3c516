package com.galnono.android.galnono.ocr.ocrresult;

class FailedRunnable implements Runnable {
    final OpenTargetRunnable this$3;
    FailedRunnable(OpenTargetRunnable targetRunnable) {
        this.this$3 = targetRunnable;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Runs when openTarget returns any code other than 0 or 1; it only clears loading, and the
        // popup is not shown again.
        this.this$3.this$2.this$1.dialog.setLoading(false);
    }
}
