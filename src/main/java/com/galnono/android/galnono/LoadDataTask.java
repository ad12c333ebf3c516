/*
 * Opens the simple app-action picker with the task context for type 3 only; DataCallbackRunnable
 * later reads the pending result and delivers it to dataCallback.
 */
package com.galnono.android.galnono;

import app.model.TaskContext;
import app.picker.ActionPicker;
import callback.DataCallback;

class LoadDataTask implements Runnable {
    final DataCallback dataCallback;
    final int type;
    final TaskContext taskContext;
    final MainUiCallback callback;

    LoadDataTask(MainUiCallback ownerRef, int type, TaskContext taskContext2, DataCallback dataCallbackVar) {
        this.callback = ownerRef;
        this.type = type;
        this.taskContext = taskContext2;
        this.dataCallback = dataCallbackVar;
    }

    public void run() {
        // Cleared first, so that a result left from an earlier pick is not delivered, and so that
        // other types only clear it.
        ActionPicker.storePendingResult(null);
        if (this.type == 3) {
            ActionPicker.pickAppActionSimple(this.taskContext, new DataCallbackRunnable(this));
        }
    }
}
