/*
 * Re-enters setEnabled with the stored flag after a DeadObjectException, queuing it for the next
 * connection.
 */
package com.galnono.android.galnono.fvprocess;

class RetrySetEnabledRunnable implements Runnable {
    final SetEnabledRunnable owner;

    RetrySetEnabledRunnable(SetEnabledRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.wrapper.setEnabled(owner.flag);
    }
}
