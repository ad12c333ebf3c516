/*
 * Runs 100 ms after a disconnect. If the disable_galnono setting, as read at disconnect time, was
 * true, it stops GalnoNoService; otherwise, outside debug mode, it restarts binding through
 * ensureBound.
 */
package com.galnono.android.galnono.fvprocess;

import android.content.Intent;

import com.galnono.android.FooApp;

class StopServiceRunnable implements Runnable {
    final MainServiceConnection connection;
    final boolean flag;

    StopServiceRunnable(MainServiceConnection connection, boolean flag) {
        this.connection = connection;
        this.flag = flag;
    }

    @Override
    public void run() {
        if (flag) {
            FooApp.context.stopService(new Intent(FooApp.context, GalnoNoService.class));
        } else if (!FooApp.debugEnabled) {
            FVMainServiceWrapper.ensureBound(connection.wrapper);
        }
    }
}
