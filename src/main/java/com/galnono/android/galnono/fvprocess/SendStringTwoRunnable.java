/*
 * Sends the value from the wrapper's showTip to the remote showTip. A dead service resets the
 * wrapper's proxy and binding flag and posts RetrySendStringTwoRunnable, so showTip queues it
 * again. Other exceptions are printed.
 */
package com.galnono.android.galnono.fvprocess;

import android.os.DeadObjectException;

import com.galnono.android.FooApp;

class SendStringTwoRunnable implements Runnable {
    final FVMainServiceWrapper wrapper;
    final String value;

    SendStringTwoRunnable(FVMainServiceWrapper wrapper, String value) {
        this.wrapper = wrapper;
        this.value = value;
    }

    @Override
    public void run() {
        try {
            wrapper.remoteService.showTip(value);
        } catch (DeadObjectException e) {
            wrapper.remoteService = null;
            wrapper.binding = false;
            FooApp.mainHandler.post(new RetrySendStringTwoRunnable(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
