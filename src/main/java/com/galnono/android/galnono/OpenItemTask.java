/*
 * Runnable that opens the owner's settings panel with the stored payload, dismiss listener and
 * floating window, both leading flags false and a null last argument.
 */
package com.galnono.android.galnono;

import app.model.FloatWindow;
import callback.DismissListener2;

class OpenItemTask implements Runnable {
    final FloatWindow floatDialog;
    final int payload;
    final DismissListener2 stopListener;
    final MainUiCallback callback;

    OpenItemTask(MainUiCallback ownerRef, int payload, DismissListener2 whenDonePanelClosed, FloatWindow aDialog) {
        this.callback = ownerRef;
        this.payload = payload;
        this.stopListener = whenDonePanelClosed;
        this.floatDialog = aDialog;
    }

    public void run() {
        this.callback.owner.showSettingsPanel(false, false, this.payload, this.stopListener, this.floatDialog, null);
    }
}
