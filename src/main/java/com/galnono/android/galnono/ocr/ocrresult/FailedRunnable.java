package com.galnono.android.galnono.ocr.ocrresult;

class FailedRunnable implements Runnable {
    final OpenTargetRunnable openTargetRunnable;
    FailedRunnable(OpenTargetRunnable targetRunnable) {
        this.openTargetRunnable = targetRunnable;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Runs when openTarget returns any code other than 0 or 1; it only clears loading, and the
        // popup is not shown again.
        this.openTargetRunnable.openTextRunnable.textSelectPanelListener.dialog.setLoading(false);
    }
}
