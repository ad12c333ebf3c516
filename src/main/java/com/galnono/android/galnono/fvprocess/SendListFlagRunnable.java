/*
 * Sends the list and flag from sendListFlag to the remote showItems. The constructor stores the
 * list reference as given, and it is read when the Runnable runs. A DeadObjectException resets the
 * proxy and posts RetrySendListFlagRunnable.
 */
package com.galnono.android.galnono.fvprocess;

import android.os.DeadObjectException;

import com.galnono.android.FooApp;

import java.util.List;

class SendListFlagRunnable implements Runnable {
    final FVMainServiceWrapper wrapper;
    final List list;
    final boolean flag;

    SendListFlagRunnable(FVMainServiceWrapper wrapper, List list, boolean flag) {
        this.wrapper = wrapper;
        this.list = list;
        this.flag = flag;
    }

    @Override
    public void run() {
        try {
            wrapper.remoteService.showItems(list, flag);
        } catch (DeadObjectException e) {
            wrapper.remoteService = null;
            wrapper.binding = false;
            FooApp.mainHandler.post(new RetrySendListFlagRunnable(this));
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
