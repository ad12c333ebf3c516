/*
 * Carries one byte array to the remote applyConfig and runs from the wrapper's handler or from the
 * pending queue. On DeadObjectException it clears the proxy and binding flag and posts
 * RetrySendBytesRunnable to the main handler. Other failures are only printed.
 */
package com.galnono.android.galnono.fvprocess;

import android.os.DeadObjectException;

import com.galnono.android.FooApp;

class SendBytesRunnable implements Runnable {
    final FVMainServiceWrapper wrapper;
    final byte[] bytes;

    SendBytesRunnable(FVMainServiceWrapper wrapper, byte[] bytes) {
        this.wrapper = wrapper;
        this.bytes = bytes;
    }

    @Override
    public void run() {
        try {
            wrapper.remoteService.applyConfig(bytes);
        } catch (DeadObjectException e) {
            wrapper.remoteService = null;
            wrapper.binding = false;
            FooApp.mainHandler.post(new RetrySendBytesRunnable(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
