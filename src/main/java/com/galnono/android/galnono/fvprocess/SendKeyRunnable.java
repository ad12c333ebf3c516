/*
 * Passes the string given to sendKeyString to the remote clearName. On a dead service it resets
 * the wrapper's proxy and binding flag and posts RetrySendKeyRunnable. Any other exception is
 * printed.
 */
package com.galnono.android.galnono.fvprocess;

import android.os.DeadObjectException;

import com.galnono.android.FooApp;

class SendKeyRunnable implements Runnable {
    final FVMainServiceWrapper wrapper;
    final String key;

    SendKeyRunnable(FVMainServiceWrapper wrapper, String key) {
        this.wrapper = wrapper;
        this.key = key;
    }

    @Override
    public void run() {
        try {
            wrapper.remoteService.clearName(key);
        } catch (DeadObjectException e) {
            wrapper.remoteService = null;
            wrapper.binding = false;
            FooApp.mainHandler.post(new RetrySendKeyRunnable(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
