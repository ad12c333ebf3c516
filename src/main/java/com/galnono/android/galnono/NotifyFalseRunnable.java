/*
 * Delayed step posted by ZipLibLoadCallback after a network error; when run, it reports false to
 * that callback's DataCallback, skipping a null callback.
 */
package com.galnono.android.galnono;

import callback.DataCallback;

class NotifyFalseRunnable implements Runnable {
    final ZipLibLoadCallback zipLibLoadCallback;

    NotifyFalseRunnable(ZipLibLoadCallback zipLibLoadCallback) {
        this.zipLibLoadCallback = zipLibLoadCallback;
    }

    @Override // java.lang.Runnable
    public void run() {
        DataCallback dataCallback = this.zipLibLoadCallback.callback;
        if (dataCallback != null) {
            dataCallback.onData(Boolean.FALSE, null);
        }
    }
}
