/*
 * Created by handleRecordSaved; it passes first and second to the remote setAlias in that order. A
 * DeadObjectException clears the proxy and binding flag and posts RetrySendTwoStringsRunnable.
 * Other exceptions are printed.
 */
package com.galnono.android.galnono.fvprocess;

import android.os.DeadObjectException;

import com.galnono.android.FooApp;

class SendTwoStringsRunnable implements Runnable {
    final FVMainServiceWrapper wrapper;
    final String first;
    final String second;

    SendTwoStringsRunnable(FVMainServiceWrapper wrapper, String first, String second) {
        this.wrapper = wrapper;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        try {
            wrapper.remoteService.setAlias(first, second);
        } catch (DeadObjectException e) {
            wrapper.remoteService = null;
            wrapper.binding = false;
            FooApp.mainHandler.post(new RetrySendTwoStringsRunnable(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
