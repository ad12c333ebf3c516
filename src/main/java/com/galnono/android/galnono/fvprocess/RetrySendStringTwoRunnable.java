/*
 * Calls showTip again with the stored value after the service died, queuing it for the reconnect.
 */
package com.galnono.android.galnono.fvprocess;

class RetrySendStringTwoRunnable implements Runnable {
    final SendStringTwoRunnable owner;

    RetrySendStringTwoRunnable(SendStringTwoRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.wrapper.showTip(owner.value);
    }
}
