/*
 * Carries the string and flag of sendStringFlag to the remote setOption, whether posted directly
 * or scheduled 500 ms after a queue drain. A dead service resets the wrapper and posts
 * RetrySendStringFlagRunnable. Other failures are ignored.
 */
package com.galnono.android.galnono.fvprocess;

import android.os.DeadObjectException;

import com.galnono.android.FooApp;

class SendStringFlagRunnable implements Runnable {
    final FVMainServiceWrapper wrapper;
    final String value;
    final boolean flag;

    SendStringFlagRunnable(FVMainServiceWrapper wrapper, String value, boolean flag) {
        this.wrapper = wrapper;
        this.value = value;
        this.flag = flag;
    }

    @Override
    public void run() {
        try {
            wrapper.remoteService.setOption(value, flag);
        } catch (DeadObjectException e) {
            wrapper.remoteService = null;
            wrapper.binding = false;
            FooApp.mainHandler.post(new RetrySendStringFlagRunnable(this));
        } catch (Exception ignored) {
        }
    }
}
