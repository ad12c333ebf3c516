package com.galnono.android.galnono;

import callback.DismissListener2;

/**
 * Reports null when the panel closes without a result; the result and cancel paths detach it
 * first.
 */
class SearchPanelClearOnDismiss implements DismissListener2 {
    final SearchPanelTask this$2;

    SearchPanelClearOnDismiss(SearchPanelTask searchPanelTask) {
        this.this$2 = searchPanelTask;
    }

    @Override
    public void onDismiss() {
        this.this$2.val$callback.onData(null, null);
    }
}
