/*
 * Dismisses the panel, then runs any pending action once and resets the field to null.
 */
package com.galnono.android.galnono.ocr.ocrresult;

class RefreshPanelTask2 implements Runnable {
    final ResultActionListener actionListener;

    RefreshPanelTask2(ResultActionListener resultPanel) {
        this.actionListener = resultPanel;
    }

    @Override
    public void run() {
        this.actionListener.panel.dismissPanel(false, true);
        // The field is read again after dismissPanel, so an action stored during dismissal is the
        // one that runs.
        if (this.actionListener.panel.pendingAction != null) {
            this.actionListener.panel.pendingAction.run();
            this.actionListener.panel.pendingAction = null;
        }
    }
}
