package com.galnono.android.galnono;

import callback.DataCallback;
import app.util2.TypedMap;

/**
 * Creates the page view for the stored path and arguments, then hands it to the callback.
 */
class LoadPluginTask implements Runnable {
    final MainUiCallback owner;
    final TypedMap args;
    final DataCallback callback;
    final String path;

    LoadPluginTask(MainUiCallback mainUiCallback, String path, TypedMap typedMap, DataCallback dataCallback) {
        this.owner = mainUiCallback;
        this.path = path;
        this.args = typedMap;
        this.callback = dataCallback;
    }

    @Override
    public void run() {
        ContentContainerUI createPageView = this.owner.createPageView(this.path, this.args);
        // The callback may be null; the page view is still created.
        if (this.callback != null) {
            this.callback.onData(null, createPageView);
        }
    }
}
