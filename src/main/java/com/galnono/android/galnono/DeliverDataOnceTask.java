/*
 * Runnable that hands the ListValue stored at construction to the given DataCallback, with a null
 * key, each time it is run.
 */
package com.galnono.android.galnono;

import callback.DataCallback;

import workflow3.ListValue;

class DeliverDataOnceTask implements Runnable {

    final MainUiStub stub;
    final DataCallback callback;
    final ListValue value;

    DeliverDataOnceTask(MainUiStub stub, DataCallback callback, ListValue value) {
        this.stub = stub;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public void run() {
        callback.onData(null, value);
    }
}
