/*
 * Runnable that refreshes the main UI service's search panel with the stored item list when run.
 */
package com.galnono.android.galnono;

import java.util.List;

class SendListTask implements Runnable {
    final List items;
    final MainUiCallback callback;

    SendListTask(MainUiCallback ownerRef, List items) {
        this.callback = ownerRef;
        this.items = items;
    }

    public void run() {
        FVMainUIService.getInstance().updateSearchPanel(this.items);
    }
}
