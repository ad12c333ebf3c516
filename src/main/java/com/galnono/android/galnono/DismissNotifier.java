/*
 * Dismiss listener that calls the stored DataCallback with null for both arguments when the window
 * closes, and does nothing when the callback is null.
 */
package com.galnono.android.galnono;

import callback.DataCallback;
import callback.DismissListener2;

class DismissNotifier implements DismissListener2 {
    final MainUiCallback owner;
    final DataCallback callback;

    DismissNotifier(MainUiCallback mainUiCallback, DataCallback dataCallback) {
        this.owner = mainUiCallback;
        this.callback = dataCallback;
    }

    @Override
    public void onDismiss() {
        DataCallback dataCallback = this.callback;
        if (dataCallback != null) {
            dataCallback.onData(null, null);
        }
    }
}
