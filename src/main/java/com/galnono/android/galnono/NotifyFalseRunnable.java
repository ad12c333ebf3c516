package com.galnono.android.galnono;

import callback.DataCallback;

/**
 * Reports failure to ZipLibLoadCallback's wrapped callback, if one exists.
 */
class NotifyFalseRunnable implements Runnable {
    final ZipLibLoadCallback this$0;

    NotifyFalseRunnable(ZipLibLoadCallback zipLibLoadCallback) {
        this.this$0 = zipLibLoadCallback;
    }

    @Override // java.lang.Runnable
    public void run() {
        DataCallback dataCallback = this.this$0.val$callback;
        if (dataCallback != null) {
            dataCallback.onData(Boolean.FALSE, null);
        }
    }
}
