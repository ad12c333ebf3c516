package com.galnono.android.galnono;

import callback.DataCallback;
import app.dialogs.PathPickerDialog2;

/**
 * Reports the chosen path string to the optional callback without dismissing the dialog itself.
 */
class PathChosenListener implements PathPickerDialog2.OnPathChosenListener {
    final MainUiCallback mainUiCallback;
    final DataCallback callback;
    final PathPickerDialog2 dialog;

    PathChosenListener(MainUiCallback mainUiCallback, DataCallback dataCallback, PathPickerDialog2 pathPickerDialog2) {
        this.mainUiCallback = mainUiCallback;
        this.callback = dataCallback;
        this.dialog = pathPickerDialog2;
    }

    @Override
    public void onPathChosen(String path) {
        if (this.callback != null) {
            this.callback.onData(null, path);
        }
        // Cleared so a later dismiss does not fire the dismiss listener after a path was already
        // reported.
        this.dialog.setDismissListener(null);
    }
}
