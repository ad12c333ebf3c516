package com.galnono.android.galnono;

import app.ai.CompactVoicePanel;
import callback.DataCallback;

/**
 * Shows the compact voice panel and reports its text, or null on cancel, on dismiss, or when the
 * panel is already showing.
 */
class GalnoNoMainUI$MainUiCallback$SearchPanelTask implements Runnable {
    final GalnoNoMainUI$MainUiCallback this$1;
    final DataCallback val$callback;

    GalnoNoMainUI$MainUiCallback$SearchPanelTask(GalnoNoMainUI$MainUiCallback mainUiCallback, DataCallback dataCallback) {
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
        if (this.this$1.pendingTask.isPanelShowing()) {
            this.val$callback.onData(null, null);
            return;
        }
        this.this$1.pendingTask.setListener2(new GalnoNoMainUI$MainUiCallback$SearchPanelTask$ResultListener(this));
        this.this$1.pendingTask.setDismissCallback(new GalnoNoMainUI$MainUiCallback$SearchPanelTask$ClearOnDismiss(this));
        this.this$1.pendingTask.showPanel();
    }
}
