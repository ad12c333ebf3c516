/*
 * Sends the flag to the remote setFlag, run from the handler or from the delayed queued path of
 * setFlag. A dead service resets the wrapper's proxy and binding flag, and RetrySendFlagRunnable
 * then resends. Other failures are logged as a warning.
 */
package com.galnono.android.galnono.fvprocess;

import android.os.DeadObjectException;
import android.util.Log;

import com.galnono.android.FooApp;

class SendFlagRunnable implements Runnable {
    final FVMainServiceWrapper wrapper;
    final boolean flag;

    SendFlagRunnable(FVMainServiceWrapper wrapper, boolean flag) {
        this.wrapper = wrapper;
        this.flag = flag;
    }

    @Override
    public void run() {
        try {
            wrapper.remoteService.setFlag(flag);
        } catch (DeadObjectException e) {
            wrapper.remoteService = null;
            wrapper.binding = false;
            FooApp.mainHandler.post(new RetrySendFlagRunnable(this));
        } catch (Exception e) {
            Log.w("SendFlagRunnable", "setFlag(" + flag + ") was not delivered", e);
        }
    }
}
