/*
 * Passes a path chosen in a PathPickerDialog2 to the stored DataCallback as onData(null, path),
 * and selects the matching group in the BookmarkChooserDialog; the dialog's dismiss listener is
 * then removed.
 */
package com.galnono.android.galnono;

import app.dialogs.BookmarkChooserDialog;
import app.dialogs.PathPickerDialog2;

import callback.DataCallback;

class PathSelectCallback implements PathPickerDialog2.OnPathChosenListener {
    final MainUiCallback owner;
    final DataCallback callback;
    final BookmarkChooserDialog chooser;

    PathSelectCallback(MainUiCallback mainUiCallback, DataCallback dataCallback, BookmarkChooserDialog bookmarkChooserDialog) {
        this.owner = mainUiCallback;
        this.callback = dataCallback;
        this.chooser = bookmarkChooserDialog;
    }

    @Override // app.dialogs.PathPickerDialog2.OnPathChosenListener
    public void onPathChosen(String path) {
        DataCallback dataCallback = this.callback;
        if (dataCallback != null) {
            dataCallback.onData(null, path);
            // The group is selected only when a callback exists; a null callback skips both steps,
            // but the listener is still cleared.
            this.chooser.selectGroup(path);
        }
        this.chooser.setDismissListener(null);
    }
}
