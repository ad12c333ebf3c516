package com.galnono.android.galnono;

import callback.DismissListener2;

import app.gif.GifCreatorManager;

/**
 * Dismiss handler that clears the current window and re-lays the GIF panel.
 */
class DismissClearListener implements DismissListener2 {
    final MainUiCallback owner;

    DismissClearListener(MainUiCallback mainUiCallback) {
        this.owner = mainUiCallback;
    }

    @Override // callback.DismissListener2
    public void onDismiss() {
        MainUiCallback mainUiCallback = this.owner;
        mainUiCallback.currentWindow = null;
        // Re-lays the panel only when both the manager and its panel are returned non-null, so
        // dismissing never fails for lack of them.
        if (GifCreatorManager.getInstanceOrCreate(false) != null && GifCreatorManager.getInstance().getOrCreatePanel(false) != null) {
            GifCreatorManager.getInstance().getPanel().refreshLayout();
        }
    }
}
