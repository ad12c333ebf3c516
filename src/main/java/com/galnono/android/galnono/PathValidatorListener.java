package com.galnono.android.galnono;

import callback.DataCallback;
import app.dialogs.PathPickerDialog;
import app.item.FileItem2;

/**
 * Accepts every picked item after handing it to the optional callback, so the dialog never rejects
 * a pick.
 */
class PathValidatorListener implements PathPickerDialog.PathSelectValidator {
    final MainUiCallback this$1;
    final DataCallback val$callback;
    final PathPickerDialog val$dialog;

    PathValidatorListener(MainUiCallback mainUiCallback, DataCallback dataCallback, PathPickerDialog pathPickerDialog) {
        this.this$1 = mainUiCallback;
        this.val$callback = dataCallback;
        this.val$dialog = pathPickerDialog;
    }

    @Override
    public boolean accept(FileItem2 fileItem2) {
        if (this.val$callback != null) {
            this.val$callback.onData(null, fileItem2);
        }
        // Cleared so dismissing the dialog after a pick does not fire the dismiss listener as
        // well.
        this.val$dialog.setDismissListener(null);
        return true;
    }
}
