package com.galnono.android.galnono;

import app.ai.VoiceRecognizePanel;

/**
 * Both outcomes detach the dismiss callback before confirming, so closing the panel does not send
 * an extra null.
 */
class GalnoNoMainUI$MainUiCallback$SearchPanelTask$ResultListener implements VoiceRecognizePanel.ResultListener {
    final GalnoNoMainUI$MainUiCallback$SearchPanelTask this$2;

    GalnoNoMainUI$MainUiCallback$SearchPanelTask$ResultListener(GalnoNoMainUI$MainUiCallback$SearchPanelTask galnoNoMainUI$MainUiCallback$SearchPanelTask) {
        this.this$2 = galnoNoMainUI$MainUiCallback$SearchPanelTask;
    }

    @Override
    public void onCancel() {
        // A cancel reaches the callback as null, the same as a dismiss.
        this.this$2.this$1.pendingTask.setDismissCallback(null);
        this.this$2.this$1.pendingTask.onConfirm(true);
        this.this$2.val$callback.onData(null, null);
    }

    @Override
    public void onResult(String str) {
        this.this$2.this$1.pendingTask.setDismissCallback(null);
        this.this$2.this$1.pendingTask.onConfirm(true);
        this.this$2.val$callback.onData(null, str);
    }
}
