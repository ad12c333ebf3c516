package com.galnono.android.galnono;

import app.ai.VoiceRecognizePanel;

/**
 * Both outcomes detach the dismiss callback before confirming, so closing the panel does not send
 * an extra null.
 */
class SearchPanelResultListener implements VoiceRecognizePanel.ResultListener {
    final SearchPanelTask searchPanelTask;

    SearchPanelResultListener(SearchPanelTask searchPanelTask) {
        this.searchPanelTask = searchPanelTask;
    }

    @Override
    public void onError() {
        // A cancel reaches the callback as null, the same as a dismiss.
        this.searchPanelTask.mainUiCallback.pendingTask.setDismissListener(null);
        this.searchPanelTask.mainUiCallback.pendingTask.onConfirm(true);
        this.searchPanelTask.callback.onData(null, null);
    }

    @Override
    public void onResult(String result) {
        this.searchPanelTask.mainUiCallback.pendingTask.setDismissListener(null);
        this.searchPanelTask.mainUiCallback.pendingTask.onConfirm(true);
        this.searchPanelTask.callback.onData(null, result);
    }
}
