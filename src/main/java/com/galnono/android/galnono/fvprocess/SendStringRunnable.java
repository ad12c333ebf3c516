/*
 * Created by openVideo; it passes the value to the remote removeTask. After a DeadObjectException
 * it resets the wrapper's proxy and binding flag and posts RetrySendStringRunnable, which calls
 * openVideo again. Other exceptions are printed.
 */
package com.galnono.android.galnono.fvprocess;

import android.os.DeadObjectException;

import com.galnono.android.FooApp;

class SendStringRunnable implements Runnable {
    final FVMainServiceWrapper wrapper;
    final String value;

    SendStringRunnable(FVMainServiceWrapper wrapper, String value) {
        this.wrapper = wrapper;
        this.value = value;
    }

    @Override
    public void run() {
        try {
            wrapper.remoteService.removeTask(value);
        } catch (DeadObjectException e) {
            wrapper.remoteService = null;
            wrapper.binding = false;
            FooApp.mainHandler.post(new RetrySendStringRunnable(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
