/*
 * Runs on the main handler and retries startScreenRecorder using the manager and listener held by
 * its StartRetryCallback, with permission checks on.
 */
package com.galnono.android.galnono.screencapture;

class StartRetryRunnable implements Runnable{
    final StartRetryCallback callback;

    StartRetryRunnable(StartRetryCallback callback){
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.manager.startScreenRecorder(callback.listener, true);
    }
}
