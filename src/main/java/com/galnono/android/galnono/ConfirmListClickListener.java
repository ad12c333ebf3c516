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
    final MainUiCallback owner;
    final DataCallback callback;
    final MediaViewPage mediaDialog;

    ConfirmListClickListener(MainUiCallback mainUiCallback, MediaViewPage mediaViewPage, DataCallback dataCallback) {
        this.owner = mainUiCallback;
        this.mediaDialog = mediaViewPage;
        this.callback = dataCallback;
    }

    @Override
    public void onClick(View view) {
        // Read before dismiss so the selection is taken while the page is still open.
        List selectedItems = this.mediaDialog.getItemList(true);
        // Cleared first so dismissing the page does not also fire the dismiss listener.
        this.mediaDialog.setDismissListener(null);
        this.mediaDialog.dismiss();
        if (this.callback != null) {
            this.callback.onData(null, selectedItems);
        }
    }
}
