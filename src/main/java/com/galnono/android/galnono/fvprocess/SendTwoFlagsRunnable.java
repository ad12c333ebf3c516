/*
 * Sends both flags from sendTwoFlags to the remote setWindow. On DeadObjectException it resets the
 * wrapper and posts RetrySendTwoFlagsRunnable, which delivers only if the connection is already
 * back because sendTwoFlags has no queue.
 */
package com.galnono.android.galnono.fvprocess;

import android.os.DeadObjectException;

import com.galnono.android.FooApp;

class SendTwoFlagsRunnable implements Runnable {
    final FVMainServiceWrapper wrapper;
    final boolean flag1;
    final boolean flag2;

    SendTwoFlagsRunnable(FVMainServiceWrapper wrapper, boolean flag1, boolean flag2) {
        this.wrapper = wrapper;
        this.flag1 = flag1;
        this.flag2 = flag2;
    }

    @Override
    public void run() {
        try {
            wrapper.remoteService.setWindow(flag1, flag2);
        } catch (DeadObjectException e) {
            wrapper.remoteService = null;
            wrapper.binding = false;
            FooApp.mainHandler.post(new RetrySendTwoFlagsRunnable(this));
        } catch (Exception ignored) {
        }
    }
}
