/*
 * Turns a dismiss notification into a DataCallback.onData(null, null) call, so whoever is waiting
 * on the callback gets an empty result.
 */
package com.galnono.android.galnono;

import callback.DataCallback;
import callback.DismissListener2;

class GalnoNoMainUI$MainUiCallback$NullOnDismiss4 implements DismissListener2 {
    final GalnoNoMainUI$MainUiCallback this$1;
    final DataCallback val$callback;

    GalnoNoMainUI$MainUiCallback$NullOnDismiss4(GalnoNoMainUI$MainUiCallback mainUiCallback, DataCallback dataCallback) {
        this.this$1 = mainUiCallback;
        this.val$callback = dataCallback;
    }

    @Override
    public void onDismiss() {
        // A null callback is allowed, and the dismissal is then simply ignored.
        if (this.val$callback != null) {
            this.val$callback.onData(null, null);
        }
    }
}
