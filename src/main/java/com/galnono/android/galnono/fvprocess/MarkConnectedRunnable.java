/*
 * Sets the wrapper's connected flag. PendingTasksRunner posts it to its handler just before
 * draining the queue.
 */
package com.galnono.android.galnono.fvprocess;

class MarkConnectedRunnable implements Runnable {
    final PendingTasksRunner owner;

    MarkConnectedRunnable(PendingTasksRunner owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.connection.wrapper.connected = true;
    }
}
