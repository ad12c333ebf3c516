package com.galnono.android.galnono;

import app.ai.VoiceRecognizePanel;

/**
 * Both outcomes detach the dismiss callback before confirming, so closing the panel does not send
 * an extra null.
 */
class SearchPanelResultListener implements VoiceRecognizePanel.ResultListener {
    final SearchPanelTask this$2;

    SearchPanelResultListener(SearchPanelTask searchPanelTask) {
        this.this$2 = searchPanelTask;
    }

    @Override
    public void onError() {
        // A cancel reaches the callback as null, the same as a dismiss.
        this.this$2.this$1.pendingTask.setDismissListener(null);
        this.this$2.this$1.pendingTask.onConfirm(true);
        this.this$2.val$callback.onData(null, null);
    }

    @Override
    public void onResult(String result) {
        this.this$2.this$1.pendingTask.setDismissListener(null);
        this.this$2.this$1.pendingTask.onConfirm(true);
        this.this$2.val$callback.onData(null, result);
    }
}
