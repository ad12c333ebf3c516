/*
 * Sends the value from the wrapper's hideItem to the remote hideItem. A DeadObjectException clears
 * the wrapper's proxy and binding flag and posts RetrySendStringOnlyRunnable to the main handler.
 * Other failures are ignored.
 */
package com.galnono.android.galnono.fvprocess;

import android.os.DeadObjectException;

import com.galnono.android.FooApp;

class SendStringOnlyRunnable implements Runnable {
    final FVMainServiceWrapper wrapper;
    final String value;

    SendStringOnlyRunnable(FVMainServiceWrapper wrapper, String value) {
        this.wrapper = wrapper;
        this.value = value;
    }

    @Override
    public void run() {
        try {
            wrapper.remoteService.hideItem(value);
        } catch (DeadObjectException e) {
            wrapper.remoteService = null;
            wrapper.binding = false;
            FooApp.mainHandler.post(new RetrySendStringOnlyRunnable(this));
        } catch (Exception ignored) {
        }
    }
}
