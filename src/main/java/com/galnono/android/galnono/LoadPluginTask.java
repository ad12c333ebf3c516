package com.galnono.android.galnono;

import callback.DataCallback;
import app.util2.TypedMap;

/**
 * Creates the page view for the stored path and arguments, then hands it to the callback.
 */
class LoadPluginTask implements Runnable {
    final MainUiCallback this$1;
    final TypedMap val$args;
    final DataCallback val$callback;
    final String val$path;

    LoadPluginTask(MainUiCallback mainUiCallback, String path, TypedMap typedMap, DataCallback dataCallback) {
        this.this$1 = mainUiCallback;
        this.val$path = path;
        this.val$args = typedMap;
        this.val$callback = dataCallback;
    }

    @Override
    public void run() {
        ContentContainerUI createPageView = this.this$1.createPageView(this.val$path, this.val$args);
        // The callback may be null; the page view is still created.
        if (this.val$callback != null) {
            this.val$callback.onData(null, createPageView);
        }
    }
}
