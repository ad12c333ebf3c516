/*
 * Re-enters setFlag with the same flag after the service died. While disconnected, that queues it
 * with the 500 ms delay.
 */
package com.galnono.android.galnono.fvprocess;

class RetrySendFlagRunnable implements Runnable {
    final SendFlagRunnable owner;

    RetrySendFlagRunnable(SendFlagRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.wrapper.setFlag(owner.flag);
    }
}
