package com.galnono.android.galnono.ocr.ocrresult;

class TextSelectPanelListener$OpenTextRunnable$OpenTargetRunnable$ShowPopupRunnable implements Runnable {
    final TextSelectPanelListener$OpenTextRunnable$OpenTargetRunnable this$3;
    TextSelectPanelListener$OpenTextRunnable$OpenTargetRunnable$ShowPopupRunnable(TextSelectPanelListener$OpenTextRunnable$OpenTargetRunnable targetRunnable) {
        this.this$3 = targetRunnable;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Shows the popup again after openTarget returns 0 or 1; it is posted 800 ms later.
        this.this$3.this$2.this$1.dialog.show();
    }
}
