/*
 * Posted to the main handler after a DeadObjectException. It calls sendBytes again, so the bytes
 * are rebound and queued.
 */
package com.galnono.android.galnono.fvprocess;

class RetrySendBytesRunnable implements Runnable {
    final SendBytesRunnable owner;

    RetrySendBytesRunnable(SendBytesRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.wrapper.sendBytes(owner.bytes);
    }
}
