package com.galnono.android.galnono;

import android.view.View;

import callback.DataCallback;
import app.dialogs.CheckboxInputDialog;

import java.util.List;

/**
 * Confirm handler passing the add-to-library flag and the selected items to the optional callback.
 */
class CheckboxConfirmListener implements View.OnClickListener {
    final MainUiCallback owner;
    final DataCallback callback;
    final CheckboxInputDialog dialog;

    CheckboxConfirmListener(MainUiCallback mainUiCallback, CheckboxInputDialog checkboxInputDialog, DataCallback dataCallback) {
        this.owner = mainUiCallback;
        this.dialog = checkboxInputDialog;
        this.callback = dataCallback;
    }

    @Override
    public void onClick(View view) {
        // Both values are read before dismiss, so they reflect the dialog at the moment of the
        // click.
        List selectedItems = this.dialog.getItemList(true);
        boolean isAddToLibChecked = this.dialog.isAddToLibChecked();
        // Detached before dismiss so the dismiss listener does not also fire.
        this.dialog.setDismissListener(null);
        this.dialog.dismiss();
        if (this.callback != null) {
            this.callback.onData(isAddToLibChecked, selectedItems);
        }
    }
}
