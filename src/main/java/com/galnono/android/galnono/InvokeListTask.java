/*
 * Runnable that, when run, asks the main UI service singleton to show its search panel with the
 * stored items, action, dismiss listener and keepPanel flag captured at construction.
 */
package com.galnono.android.galnono;

import callback.DismissListener2;

import java.util.List;

class InvokeListTask implements Runnable {
    final List items;
    final Runnable action;
    final DismissListener2 listener;
    final boolean keepPanel;
    final MainUiCallback callback;

    InvokeListTask(MainUiCallback ownerRef, List items, Runnable runnable, DismissListener2 whenDonePanelClosed, boolean keepPanel) {
        this.callback = ownerRef;
        this.items = items;
        this.action = runnable;
        this.listener = whenDonePanelClosed;
        this.keepPanel = keepPanel;
    }

    public void run() {
        FVMainUIService.getInstance().showSearchPanel(this.items, this.action, this.listener, this.keepPanel);
    }
}
