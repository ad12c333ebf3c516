/*
 * Re-enters sendList with the stored list after a DeadObjectException, which starts a rebind and
 * queues the list.
 */
package com.galnono.android.galnono.fvprocess;

class RetrySendListRunnable implements Runnable {
    final SendListRunnable owner;

    RetrySendListRunnable(SendListRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.wrapper.sendList(owner.list);
    }
}
