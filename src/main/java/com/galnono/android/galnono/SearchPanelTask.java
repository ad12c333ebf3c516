package com.galnono.android.galnono;

import app.ai.CompactVoicePanel;
import callback.DataCallback;

/**
 * Shows the compact voice panel and reports its text, or null on cancel, on dismiss, or when the
 * panel is already showing.
 */
class SearchPanelTask implements Runnable {
    final MainUiCallback this$1;
    final DataCallback val$callback;

    SearchPanelTask(MainUiCallback mainUiCallback, DataCallback dataCallback) {
        this.this$1 = mainUiCallback;
        this.val$callback = dataCallback;
    }

    @Override
    public void run() {
        // Created once and kept in pendingTask, so later runs reuse the same panel.
        if (this.this$1.pendingTask == null) {
            this.this$1.pendingTask = new CompactVoicePanel(FVMainUIService.getInstance());
        }
        // A second request while showing gets null at once; the first keeps its listeners.
        if (this.this$1.pendingTask.isShown()) {
            this.val$callback.onData(null, null);
            return;
        }
        this.this$1.pendingTask.setListener2(new SearchPanelResultListener(this));
        this.this$1.pendingTask.setDismissListener(new SearchPanelClearOnDismiss(this));
        this.this$1.pendingTask.startListening();
    }
}
