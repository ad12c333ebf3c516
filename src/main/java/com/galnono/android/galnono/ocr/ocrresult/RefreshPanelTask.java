/*
 * Dismisses the panel, then runs its pending action at most once and clears it so later tasks do
 * not run it again.
 */
package com.galnono.android.galnono.ocr.ocrresult;

class RefreshPanelTask implements Runnable {
    final ResultActionListener actionListener;

    RefreshPanelTask(ResultActionListener resultPanel) {
        this.actionListener = resultPanel;
    }

    @Override
    public void run() {
        this.actionListener.panel.dismissPanel(false, true);
        // Cleared after the run, so any action stored by the action itself is replaced by null.
        if (this.actionListener.panel.pendingAction != null) {
            this.actionListener.panel.pendingAction.run();
            this.actionListener.panel.pendingAction = null;
        }
    }
}
