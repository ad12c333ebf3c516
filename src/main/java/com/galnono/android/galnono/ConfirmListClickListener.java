package com.galnono.android.galnono;

import android.view.View;

import java.util.List;

import callback.DataCallback;
import app.dialogs.MediaViewPage;

/**
 * Confirm handler for the media page: closes it and reports the selected items to the optional
 * callback.
 */
class ConfirmListClickListener implements View.OnClickListener {
    final MainUiCallback this$1;
    final DataCallback val$callback;
    final MediaViewPage val$mediaDialog;

    ConfirmListClickListener(MainUiCallback mainUiCallback, MediaViewPage mediaViewPage, DataCallback dataCallback) {
        this.this$1 = mainUiCallback;
        this.val$mediaDialog = mediaViewPage;
        this.val$callback = dataCallback;
    }

    @Override
    public void onClick(View view) {
        // Read before dismiss so the selection is taken while the page is still open.
        List selectedItems = this.val$mediaDialog.getItemList(true);
        // Cleared first so dismissing the page does not also fire the dismiss listener.
        this.val$mediaDialog.setDismissListener(null);
        this.val$mediaDialog.dismiss();
        if (this.val$callback != null) {
            this.val$callback.onData(null, selectedItems);
        }
    }
}
