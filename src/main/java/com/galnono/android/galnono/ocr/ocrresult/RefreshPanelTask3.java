/*
 * Ends the panel's loading state without dismissing it, then runs any pending action once and
 * resets the field.
 */
package com.galnono.android.galnono.ocr.ocrresult;

class RefreshPanelTask3 implements Runnable {
    final ResultActionListener actionListener;

    RefreshPanelTask3(ResultActionListener resultPanel) {
        this.actionListener = resultPanel;
    }

    @Override
    public void run() {
        // The panel stays shown here, unlike RefreshPanelTask, which dismisses it first.
        this.actionListener.panel.setLoading(false);
        if (this.actionListener.panel.pendingAction != null) {
            this.actionListener.panel.pendingAction.run();
            this.actionListener.panel.pendingAction = null;
        }
    }
}
