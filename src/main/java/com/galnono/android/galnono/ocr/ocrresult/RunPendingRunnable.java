/*
 * Completion passed to selectAiEngine by searchLong: it confirms the panel, then runs and clears
 * any pendingAction so the hook doesn't run again.
 */
package com.galnono.android.galnono.ocr.ocrresult;

class RunPendingRunnable implements Runnable {
    final ResultActionListener owner;

    RunPendingRunnable(ResultActionListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.panel.onConfirm(false);
        if (this.owner.panel.pendingAction != null) {
            this.owner.panel.pendingAction.run();
            this.owner.panel.pendingAction = null;
        }
    }
}
