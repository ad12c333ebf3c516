package com.galnono.android.galnono;

import callback.DataCallback;
import callback.DismissListener2;

/**
 * Tells the callback that the window was dismissed with no result.
 */
class DismissNullCallback implements DismissListener2 {
    final MainUiCallback this$0;
    final DataCallback val$callback;

    DismissNullCallback(MainUiCallback mainUiCallback, DataCallback dataCallback) {
        this.this$0 = mainUiCallback;
        this.val$callback = dataCallback;
    }

    @Override // callback.DismissListener2
    public void onDismiss() {
        DataCallback dataCallback = this.val$callback;
        if (dataCallback != null) {
            // Both arguments null marks a dismissal with no data.
            dataCallback.onData(null, null);
        }
    }
}
