/*
 * Sends the list from sendList to the remote setList. After a DeadObjectException it clears the
 * wrapper's proxy and binding flag and posts RetrySendListRunnable. Other exceptions are ignored.
 */
package com.galnono.android.galnono.fvprocess;

import android.os.DeadObjectException;

import com.galnono.android.FooApp;

import java.util.List;

class SendListRunnable implements Runnable {
    final FVMainServiceWrapper wrapper;
    final List list;

    SendListRunnable(FVMainServiceWrapper wrapper, List list) {
        this.wrapper = wrapper;
        this.list = list;
    }

    @Override
    public void run() {
        try {
            wrapper.remoteService.setList(list);
        } catch (DeadObjectException e) {
            wrapper.remoteService = null;
            wrapper.binding = false;
            FooApp.mainHandler.post(new RetrySendListRunnable(this));
        } catch (Exception ignored) {
        }
    }
}
