/*
 * Receives the path picked in a PathPickerDialog2 and passes it to the stored DataCallback as the
 * second argument, with null first; afterwards it clears the WorkflowFileChooser's dismiss
 * listener.
 */
package com.galnono.android.galnono;

import app.dialogs.PathPickerDialog2;
import app.workflow.WorkflowFileChooser;

import callback.DataCallback;

class PathInputCallback implements PathPickerDialog2.OnPathChosenListener {
    final MainUiCallback mainUiCallback;
    final DataCallback callback;
    final WorkflowFileChooser chooser;

    PathInputCallback(MainUiCallback mainUiCallback, DataCallback dataCallback, WorkflowFileChooser workflowFileChooser) {
        this.mainUiCallback = mainUiCallback;
        this.callback = dataCallback;
        this.chooser = workflowFileChooser;
    }

    @Override // app.dialogs.PathPickerDialog2.OnPathChosenListener
    public void onPathChosen(String path) {
        DataCallback dataCallback = this.callback;
        if (dataCallback != null) {
            dataCallback.onData(null, path);
        }
        // Cleared even when the callback is null, so the chooser's former dismiss listener no
        // longer runs after a path was chosen.
        this.chooser.setDismissListener(null);
    }
}
