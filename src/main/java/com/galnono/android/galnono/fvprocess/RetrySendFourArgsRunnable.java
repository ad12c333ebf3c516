/*
 * Calls sendWithParams again with the captured values. That method has no queue, so delivery needs
 * the connection to be back already.
 */
package com.galnono.android.galnono.fvprocess;

class RetrySendFourArgsRunnable implements Runnable {
    final SendFourArgsRunnable owner;

    RetrySendFourArgsRunnable(SendFourArgsRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.wrapper.sendWithParams(owner.value, owner.time, owner.x, owner.y);
    }
}
