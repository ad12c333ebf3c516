package com.galnono.android.galnono;

import android.view.View;

import callback.DataCallback;
import app.dialogs.CheckboxInputDialog;

import java.util.List;

/**
 * Confirm handler passing the add-to-library flag and the selected items to the optional callback.
 */
class CheckboxConfirmListener implements View.OnClickListener {
    final MainUiCallback this$1;
    final DataCallback val$callback;
    final CheckboxInputDialog val$dialog;

    CheckboxConfirmListener(MainUiCallback mainUiCallback, CheckboxInputDialog checkboxInputDialog, DataCallback dataCallback) {
        this.this$1 = mainUiCallback;
        this.val$dialog = checkboxInputDialog;
        this.val$callback = dataCallback;
    }

    @Override
    public void onClick(View view) {
        // Both values are read before dismiss, so they reflect the dialog at the moment of the
        // click.
        List selectedItems = this.val$dialog.getItemList(true);
        boolean isAddToLibChecked = this.val$dialog.isAddToLibChecked();
        // Detached before dismiss so the dismiss listener does not also fire.
        this.val$dialog.setDismissListener(null);
        this.val$dialog.dismiss();
        if (this.val$callback != null) {
            this.val$callback.onData(isAddToLibChecked, selectedItems);
        }
    }
}
