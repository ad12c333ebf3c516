/*
 * Runs after the app-action picker finishes. It takes the picker's pending result as a
 * LinkShortcut and hands it, with a null first argument, to the owning LoadDataTask's data
 * callback if one is set.
 */
package com.galnono.android.galnono;

import app.items.LinkShortcut;
import app.picker.ActionPicker;

class DataCallbackRunnable implements Runnable {
    final LoadDataTask loadTask;

    @Override
    public void run() {
        LinkShortcut link = (LinkShortcut) ActionPicker.peekPendingResult();
        if (this.loadTask.dataCallback != null) {
            this.loadTask.dataCallback.onData(null, link);
        }
    }

    DataCallbackRunnable(LoadDataTask task) {
        this.loadTask = task;
    }
}
