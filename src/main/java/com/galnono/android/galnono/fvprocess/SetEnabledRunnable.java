/*
 * Sends the flag from the wrapper's setEnabled to the remote setEnabled. A DeadObjectException
 * clears the wrapper's proxy and binding flag so the next call rebinds, and
 * RetrySetEnabledRunnable resends from the main handler. Other failures are ignored.
 */
package com.galnono.android.galnono.fvprocess;

import android.os.DeadObjectException;

import com.galnono.android.FooApp;

class SetEnabledRunnable implements Runnable {
    final FVMainServiceWrapper wrapper;
    final boolean flag;

    SetEnabledRunnable(FVMainServiceWrapper wrapper, boolean flag) {
        this.wrapper = wrapper;
        this.flag = flag;
    }

    @Override
    public void run() {
        try {
            wrapper.remoteService.setEnabled(flag);
        } catch (DeadObjectException e) {
            wrapper.remoteService = null;
            wrapper.binding = false;
            FooApp.mainHandler.post(new RetrySetEnabledRunnable(this));
        } catch (Exception ignored) {
        }
    }
}
