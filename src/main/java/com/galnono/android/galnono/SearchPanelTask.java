package com.galnono.android.galnono;

import app.ai.CompactVoicePanel;
import callback.DataCallback;

/**
 * Shows the compact voice panel and reports its text, or null on cancel, on dismiss, or when the
 * panel is already showing.
 */
class SearchPanelTask implements Runnable {
    final MainUiCallback mainUiCallback;
    final DataCallback callback;

    SearchPanelTask(MainUiCallback mainUiCallback, DataCallback dataCallback) {
        this.mainUiCallback = mainUiCallback;
        this.callback = dataCallback;
    }

    @Override
    public void run() {
        // Created once and kept in pendingTask, so later runs reuse the same panel.
        if (this.mainUiCallback.pendingTask == null) {
            this.mainUiCallback.pendingTask = new CompactVoicePanel(FVMainUIService.getInstance());
        }
        // A second request while showing gets null at once; the first keeps its listeners.
        if (this.mainUiCallback.pendingTask.isShown()) {
            this.callback.onData(null, null);
            return;
        }
        this.mainUiCallback.pendingTask.setListener2(new SearchPanelResultListener(this));
        this.mainUiCallback.pendingTask.setDismissListener(new SearchPanelClearOnDismiss(this));
        this.mainUiCallback.pendingTask.startListening();
    }
}
