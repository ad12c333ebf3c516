/*
 * Receives the storage-access result from startScreenRecordWithPermission. Only when the data is
 * true does it post StartRetryRunnable to the main handler to retry; the id is ignored.
 */
package com.galnono.android.galnono.screencapture;

import callback.DataCallback;

import com.galnono.android.FooApp;

class StartRetryCallback implements DataCallback{
    final ScreenRecorderManager manager;
    final DataCallback listener;
    StartRetryCallback(ScreenRecorderManager manager,DataCallback listener){
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onData(Object id, Object data) {
        if ((boolean)data) {
            FooApp.mainHandler.post(new StartRetryRunnable(this));
        }
    }
}
