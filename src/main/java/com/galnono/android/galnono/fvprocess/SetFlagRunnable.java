/*
 * Used by setFlagAsync to send the flag to the remote setRunning, sometimes directly on the
 * caller's thread. On a dead service it resets the wrapper and posts RetrySetFlagRunnable. Other
 * failures are ignored.
 */
package com.galnono.android.galnono.fvprocess;

import android.os.DeadObjectException;

import com.galnono.android.FooApp;

class SetFlagRunnable implements Runnable {
    final FVMainServiceWrapper wrapper;
    final boolean flag;

    SetFlagRunnable(FVMainServiceWrapper wrapper, boolean flag) {
        this.wrapper = wrapper;
        this.flag = flag;
    }

    @Override
    public void run() {
        try {
            wrapper.remoteService.setRunning(flag);
        } catch (DeadObjectException e) {
            wrapper.remoteService = null;
            wrapper.binding = false;
            FooApp.mainHandler.post(new RetrySetFlagRunnable(this));
        } catch (Exception ignored) {
        }
    }
}
