/*
 * Re-enters openVideo with the stored value, so the remote removeTask call is queued until
 * rebinding completes.
 */
package com.galnono.android.galnono.fvprocess;

class RetrySendStringRunnable implements Runnable {
    final SendStringRunnable owner;

    RetrySendStringRunnable(SendStringRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.wrapper.openVideo(owner.value);
    }
}
