package com.galnono.android.galnono;

import callback.DataCallback;
import app.dialogs.PathPickerDialog;
import app.item.FileItem2;

/**
 * Accepts every picked item after handing it to the optional callback, so the dialog never rejects
 * a pick.
 */
class PathValidatorListener implements PathPickerDialog.PathSelectValidator {
    final MainUiCallback mainUiCallback;
    final DataCallback callback;
    final PathPickerDialog dialog;

    PathValidatorListener(MainUiCallback mainUiCallback, DataCallback dataCallback, PathPickerDialog pathPickerDialog) {
        this.mainUiCallback = mainUiCallback;
        this.callback = dataCallback;
        this.dialog = pathPickerDialog;
    }

    @Override
    public boolean accept(FileItem2 fileItem2) {
        if (this.callback != null) {
            this.callback.onData(null, fileItem2);
        }
        // Cleared so dismissing the dialog after a pick does not fire the dismiss listener as
        // well.
        this.dialog.setDismissListener(null);
        return true;
    }
}
