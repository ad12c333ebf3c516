/*
 * Calls sendTwoFlags again. That method has no queue, so the flags are sent only if the connection
 * is already back.
 */
package com.galnono.android.galnono.fvprocess;

class RetrySendTwoFlagsRunnable implements Runnable {
    final SendTwoFlagsRunnable owner;

    RetrySendTwoFlagsRunnable(SendTwoFlagsRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.wrapper.sendTwoFlags(owner.flag1, owner.flag2);
    }
}
