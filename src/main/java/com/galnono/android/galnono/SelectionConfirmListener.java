/*
 * Confirm button of an AppListWindow: it reads the selected items, closes the window, and passes
 * the list to the stored DataCallback as the second argument.
 */
package com.galnono.android.galnono;

import android.view.View;

import java.util.List;

import app.dialogs.AppListWindow;

import callback.DataCallback;

class SelectionConfirmListener implements View.OnClickListener {
    final MainUiCallback owner;
    final AppListWindow chooser;
    final DataCallback callback;

    SelectionConfirmListener(MainUiCallback mainUiCallback, AppListWindow appListWindow, DataCallback dataCallback) {
        this.owner = mainUiCallback;
        this.chooser = appListWindow;
        this.callback = dataCallback;
    }

    @Override
    public void onClick(View view) {
        List selectedItems = this.chooser.getSelectedItems(true);
        // The dismiss listener is removed before dismissing, so closing the window here does not
        // also run its dismiss handler.
        this.chooser.setDismissListener(null);
        this.chooser.dismiss();
        DataCallback dataCallback = this.callback;
        if (dataCallback != null) {
            dataCallback.onData(null, selectedItems);
        }
    }
}
