/*
 * Runnable that calls hidePanel(false) on the owning widget's page.
 */
package com.galnono.android.galnono.ui;

class ClosePanelTask implements Runnable {
    final ClipboardListWidget widget;

    ClosePanelTask(ClipboardListWidget clipboardListWidget) {
        this.widget = clipboardListWidget;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.widget.page.hidePanel(false);
    }
}
