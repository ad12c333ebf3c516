/*
 * Holds the arguments of sendWithParams and passes them to the remote scheduleTask; repeat and
 * interval are stored as x and y. After a DeadObjectException it resets the wrapper and posts
 * RetrySendFourArgsRunnable. Other failures are ignored.
 */
package com.galnono.android.galnono.fvprocess;

import android.os.DeadObjectException;

import com.galnono.android.FooApp;

class SendFourArgsRunnable implements Runnable {
    final FVMainServiceWrapper wrapper;
    final String value;
    final long time;
    final int x;
    final int y;

    SendFourArgsRunnable(FVMainServiceWrapper wrapper, String value, long time, int x, int y) {
        this.wrapper = wrapper;
        this.value = value;
        this.time = time;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        try {
            wrapper.remoteService.scheduleTask(value, time, x, y);
        } catch (DeadObjectException e) {
            wrapper.remoteService = null;
            wrapper.binding = false;
            FooApp.mainHandler.post(new RetrySendFourArgsRunnable(this));
        } catch (Exception ignored) {
        }
    }
}
