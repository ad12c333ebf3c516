/*
 * Passes a dismissal on to the stored DataCallback as onData(null, null), carrying no data; when
 * the callback is null, the dismissal is simply ignored.
 */
package com.galnono.android.galnono;

import callback.DataCallback;
import callback.DismissListener2;

class DismissNullCallback implements DismissListener2 {
    final MainUiCallback owner;
    final DataCallback callback;

    DismissNullCallback(MainUiCallback mainUiCallback, DataCallback dataCallback) {
        this.owner = mainUiCallback;
        this.callback = dataCallback;
    }

    @Override // callback.DismissListener2
    public void onDismiss() {
        DataCallback dataCallback = this.callback;
        if (dataCallback != null) {
            dataCallback.onData(null, null);
        }
    }
}
