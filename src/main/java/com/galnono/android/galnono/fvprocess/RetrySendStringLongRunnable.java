/*
 * Resends the value and time through handleRecordFinished, the method that creates
 * SendStringLongRunnable, so they are queued until reconnection.
 */
package com.galnono.android.galnono.fvprocess;

class RetrySendStringLongRunnable implements Runnable {
    final SendStringLongRunnable owner;

    RetrySendStringLongRunnable(SendStringLongRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.wrapper.handleRecordFinished(owner.value, owner.time);
    }
}
