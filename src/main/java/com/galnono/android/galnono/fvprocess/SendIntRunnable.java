/*
 * Sends one int to the remote setStatus on behalf of setIntValue. A DeadObjectException clears the
 * proxy and binding flag so the next call rebinds, and RetrySendIntRunnable resends from the main
 * handler. Other exceptions are printed.
 */
package com.galnono.android.galnono.fvprocess;

import android.os.DeadObjectException;

import com.galnono.android.FooApp;

class SendIntRunnable implements Runnable {
    final FVMainServiceWrapper wrapper;
    final int value;

    SendIntRunnable(FVMainServiceWrapper wrapper, int value) {
        this.wrapper = wrapper;
        this.value = value;
    }

    @Override
    public void run() {
        try {
            wrapper.remoteService.setStatus(value);
        } catch (DeadObjectException e) {
            wrapper.remoteService = null;
            wrapper.binding = false;
            FooApp.mainHandler.post(new RetrySendIntRunnable(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
