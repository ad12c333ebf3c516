/*
 * Runnable that delivers its stored ListValue to a DataCallback as onData(null, value), so the
 * delivery happens on whichever thread runs it.
 */
package com.galnono.android.galnono;

import callback.DataCallback;

import workflow3.ListValue;

class DeliverDataTask implements Runnable {

    final MainUiStub stub;
    final DataCallback callback;
    final ListValue value;

    DeliverDataTask(MainUiStub stub, DataCallback callback, ListValue value) {
        this.stub = stub;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public void run() {
        callback.onData(null, value);
    }
}
