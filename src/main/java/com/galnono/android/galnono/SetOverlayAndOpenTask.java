/*
 * Sets the service's overlay type and then opens the ConditionVariable, so a thread waiting on it
 * continues only after the change.
 */
package com.galnono.android.galnono;

import android.os.ConditionVariable;


class SetOverlayAndOpenTask implements Runnable {

    final MainUiStub stub;
    final boolean floating;
    final ConditionVariable condition;

    SetOverlayAndOpenTask(MainUiStub stub, boolean floating, ConditionVariable condition) {
        this.stub = stub;
        this.floating = floating;
        this.condition = condition;
    }

    @Override
    public void run() {
        stub.mainService.setOverlayType(floating);

        // If setOverlayType throws, this is never reached and a waiter stays blocked.
        condition.open();
    }
}
