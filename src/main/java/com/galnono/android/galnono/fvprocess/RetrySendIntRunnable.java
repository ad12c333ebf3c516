/*
 * Resends the stored value through setIntValue, which rebinds and queues it while disconnected.
 */
package com.galnono.android.galnono.fvprocess;

class RetrySendIntRunnable implements Runnable {
    final SendIntRunnable owner;

    RetrySendIntRunnable(SendIntRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.wrapper.setIntValue(owner.value);
    }
}
