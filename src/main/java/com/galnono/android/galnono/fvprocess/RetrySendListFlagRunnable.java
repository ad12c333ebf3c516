/*
 * Calls sendListFlag again with the same list and flag, which queues them until the rebind
 * finishes.
 */
package com.galnono.android.galnono.fvprocess;

class RetrySendListFlagRunnable implements Runnable {
    final SendListFlagRunnable owner;

    RetrySendListFlagRunnable(SendListFlagRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.wrapper.sendListFlag(owner.list, owner.flag);
    }
}
