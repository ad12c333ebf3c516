package com.galnono.android.galnono;

import callback.DismissListener2;

/**
 * Reports null when the panel closes without a result; the result and cancel paths detach it
 * first.
 */
class GalnoNoMainUI$MainUiCallback$SearchPanelTask$ClearOnDismiss implements DismissListener2 {
    final GalnoNoMainUI$MainUiCallback$SearchPanelTask this$2;

    GalnoNoMainUI$MainUiCallback$SearchPanelTask$ClearOnDismiss(GalnoNoMainUI$MainUiCallback$SearchPanelTask galnoNoMainUI$MainUiCallback$SearchPanelTask) {
        this.this$2 = galnoNoMainUI$MainUiCallback$SearchPanelTask;
    }

    @Override
    public void onDismiss() {
        this.this$2.val$callback.onData(null, null);
    }
}
