package com.galnono.android.galnono;

import callback.DataCallback;
import app.dialogs.PathPickerDialog2;

/**
 * Reports the chosen path string to the optional callback without dismissing the dialog itself.
 */
class PathChosenListener implements PathPickerDialog2.OnPathChosenListener {
    final MainUiCallback this$1;
    final DataCallback val$callback;
    final PathPickerDialog2 val$dialog;

    PathChosenListener(MainUiCallback mainUiCallback, DataCallback dataCallback, PathPickerDialog2 pathPickerDialog2) {
        this.this$1 = mainUiCallback;
        this.val$callback = dataCallback;
        this.val$dialog = pathPickerDialog2;
    }

    @Override
    public void onPathChosen(String path) {
        if (this.val$callback != null) {
            this.val$callback.onData(null, path);
        }
        // Cleared so a later dismiss does not fire the dismiss listener after a path was already
        // reported.
        this.val$dialog.setDismissListener(null);
    }
}
