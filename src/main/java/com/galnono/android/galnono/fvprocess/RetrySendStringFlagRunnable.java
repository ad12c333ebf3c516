/*
 * Re-enters sendStringFlag with the stored value and flag. While disconnected, that queues a send
 * delayed by 500 ms.
 */
package com.galnono.android.galnono.fvprocess;

class RetrySendStringFlagRunnable implements Runnable {
    final SendStringFlagRunnable owner;

    RetrySendStringFlagRunnable(SendStringFlagRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.wrapper.sendStringFlag(owner.value, owner.flag);
    }
}
