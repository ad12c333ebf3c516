/*
 * Wraps a DataCallback so that, when data arrives, the workflow UI back button is set to the done
 * icon on the main thread and the data is forwarded unchanged.
 */
package com.galnono.android.galnono.workflow;

import callback.DataCallback;

import com.galnono.android.FooApp;

class DoneCallback implements DataCallback {
    final WorkflowUIListener listener;
    final DataCallback callback;

    DoneCallback(WorkflowUIListener listener, DataCallback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void onData(Object target, Object data) {
        // The icon change is posted rather than run inline, so onData may be called from any
        // thread; when called on the main thread, the change runs after the wrapped callback
        // returns.
        FooApp.mainHandler.post(new DoneIconRunnable(this));
        callback.onData(target, data);
    }
}
