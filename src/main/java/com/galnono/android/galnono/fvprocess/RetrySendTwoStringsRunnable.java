/*
 * Re-enters handleRecordSaved with both stored strings, so setAlias is queued until the rebind
 * completes.
 */
package com.galnono.android.galnono.fvprocess;

class RetrySendTwoStringsRunnable implements Runnable {
    final SendTwoStringsRunnable owner;

    RetrySendTwoStringsRunnable(SendTwoStringsRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.wrapper.handleRecordSaved(owner.first, owner.second);
    }
}
