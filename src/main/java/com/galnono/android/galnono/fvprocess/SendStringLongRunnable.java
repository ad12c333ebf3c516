/*
 * Created by handleRecordFinished; it sends the value and time to the remote setTimeout. On
 * DeadObjectException it resets the proxy and binding flag so a rebind can start, then posts
 * RetrySendStringLongRunnable. Other exceptions are printed.
 */
package com.galnono.android.galnono.fvprocess;

import android.os.DeadObjectException;

import com.galnono.android.FooApp;

class SendStringLongRunnable implements Runnable {
    final FVMainServiceWrapper wrapper;
    final String value;
    final long time;

    SendStringLongRunnable(FVMainServiceWrapper wrapper, String value, long time) {
        this.wrapper = wrapper;
        this.value = value;
        this.time = time;
    }

    @Override
    public void run() {
        try {
            wrapper.remoteService.setTimeout(value, time);
        } catch (DeadObjectException e) {
            wrapper.remoteService = null;
            wrapper.binding = false;
            FooApp.mainHandler.post(new RetrySendStringLongRunnable(this));
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
