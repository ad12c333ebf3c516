/*
 * Dismisses the panel, then runs the pending action if one is set and clears the field afterwards.
 */
package com.galnono.android.galnono.ocr.ocrresult;

class RefreshPanelTask4 implements Runnable {
    final ResultActionListener actionListener;

    RefreshPanelTask4(ResultActionListener resultPanel) {
        this.actionListener = resultPanel;
    }

    @Override
    public void run() {
        this.actionListener.panel.dismissPanel(false, true);
        // With no pending action set, only the dismissal takes effect.
        if (this.actionListener.panel.pendingAction != null) {
            this.actionListener.panel.pendingAction.run();
            this.actionListener.panel.pendingAction = null;
        }
    }
}
