/*
 * Posted by ShowMainUiRunnable when the main UI did not take over the text action: it ends the
 * panel's loading state, runs any pending action once and clears it.
 */
package com.galnono.android.galnono.ocr.ocrresult;

class RunPendingAfterDismissTask implements Runnable {
    final ShowMainUiRunnable showRunnable;

    RunPendingAfterDismissTask(ShowMainUiRunnable showMainUiRunnable) {
        this.showRunnable = showMainUiRunnable;
    }

    @Override
    public void run() {
        this.showRunnable.actionListener.panel.setLoading(false);
        if (this.showRunnable.actionListener.panel.pendingAction != null) {
            this.showRunnable.actionListener.panel.pendingAction.run();
            this.showRunnable.actionListener.panel.pendingAction = null;
        }
    }
}
