/*
 * Forwards a dismiss notification to the captured DataCallback as onData(null, null), giving the
 * waiting caller an empty result.
 */
package com.galnono.android.galnono;

import callback.DataCallback;
import callback.DismissListener2;

class GalnoNoMainUI$MainUiCallback$NullOnDismiss5 implements DismissListener2 {
    final GalnoNoMainUI$MainUiCallback this$1;
    final DataCallback val$callback;

    GalnoNoMainUI$MainUiCallback$NullOnDismiss5(GalnoNoMainUI$MainUiCallback mainUiCallback, DataCallback dataCallback) {
        this.this$1 = mainUiCallback;
        this.val$callback = dataCallback;
    }

    @Override
    public void onDismiss() {
        // No null check is made here, so the callback passed to the constructor must be non-null.
        this.val$callback.onData(null, null);
    }
}
