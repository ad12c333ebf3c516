package com.galnono.android.galnono;

import callback.DismissListener2;

/**
 * Reports null when the panel closes without a result; the result and cancel paths detach it
 * first.
 */
class SearchPanelClearOnDismiss implements DismissListener2 {
    final SearchPanelTask searchPanelTask;

    SearchPanelClearOnDismiss(SearchPanelTask searchPanelTask) {
        this.searchPanelTask = searchPanelTask;
    }

    @Override
    public void onDismiss() {
        this.searchPanelTask.callback.onData(null, null);
    }
}
