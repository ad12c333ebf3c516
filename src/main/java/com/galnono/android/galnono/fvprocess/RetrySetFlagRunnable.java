/*
 * Re-enters setFlagAsync. While disconnected it queues; when connected it runs setRunning on this
 * main-handler thread.
 */
package com.galnono.android.galnono.fvprocess;

class RetrySetFlagRunnable implements Runnable {
    final SetFlagRunnable owner;

    RetrySetFlagRunnable(SetFlagRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.wrapper.setFlagAsync(owner.flag);
    }
}
