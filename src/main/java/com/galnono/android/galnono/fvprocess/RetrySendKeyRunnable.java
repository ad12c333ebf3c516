/*
 * Resends the key through sendKeyString after a dead service, so it waits in the queue until
 * reconnection.
 */
package com.galnono.android.galnono.fvprocess;

class RetrySendKeyRunnable implements Runnable {
    final SendKeyRunnable owner;

    RetrySendKeyRunnable(SendKeyRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.wrapper.sendKeyString(owner.key);
    }
}
