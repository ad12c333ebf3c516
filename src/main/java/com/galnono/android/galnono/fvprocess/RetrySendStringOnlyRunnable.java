/*
 * Re-enters hideItem with the stored value, which rebinds and queues it after a dead service.
 */
package com.galnono.android.galnono.fvprocess;

class RetrySendStringOnlyRunnable implements Runnable {
    final SendStringOnlyRunnable owner;

    RetrySendStringOnlyRunnable(SendStringOnlyRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.wrapper.hideItem(owner.value);
    }
}
