/*
 * Receives FVMainUIService binding events for one FVMainServiceWrapper and writes the connection
 * state back into it. On connect it stores the binder and proxy, links a ServiceDeathRecipient,
 * and posts PendingTasksRunner to push the layout and drain queued calls. On disconnect, whether
 * reported by the system or by binderDied, it resets the wrapper. It then either restarts
 * GalnoNoService through ShowMainUiRunnable, or after 100 ms stops it or rebinds through
 * StopServiceRunnable.
 */
package com.galnono.android.galnono.fvprocess;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.IMainUIService;

import app.util2.AndroidUtils;
import app.util2.LogUtil;

class MainServiceConnection implements ServiceConnection {
    final FVMainServiceWrapper wrapper;

    MainServiceConnection(FVMainServiceWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder arg1) {
        LogUtil.logError("EEE", "mainui service connected");
        wrapper.binder = arg1;
        wrapper.remoteService = IMainUIService.Stub.asInterface(arg1);
        try {
            // A death notice reaches ServiceDeathRecipient, which then runs onServiceDisconnected
            // itself.
            wrapper.binder.linkToDeath(new ServiceDeathRecipient(this), 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (FVMainServiceWrapper.getListener(wrapper) != null) {
            try {
                wrapper.remoteService.unregisterCallback(FVMainServiceWrapper.getListener(wrapper));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // The wrapper's handler is null until attachService's Looper thread has run, so the main
        // handler does the setup in that case.
        Handler handler = wrapper.handler != null ? wrapper.handler : FooApp.mainHandler;
        handler.post(new PendingTasksRunner(this, handler));
        wrapper.binding = false;
        wrapper.service.onMainUiConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        LogUtil.logError("EEE", "mainui service disconnected");
        wrapper.connected = false;
        wrapper.service.forceHidden = false;
        // The null check makes the unbind and the listener reset happen once when both binderDied
        // and the system report the same disconnect.
        if (wrapper.remoteService != null) {
            wrapper.remoteService = null;
            try {
                wrapper.context.unbindService(this);
            } catch (Exception ignored) {
            }
            try {
                FVMainServiceWrapper.getListener(wrapper).setEnabledFlags(false, true);
                FVMainServiceWrapper.getListener(wrapper).setCollapsed(false);
            } catch (Exception ignored) {
            }
            wrapper.binding = false;
        }
        // A pending restart marks the wrapper destroyed so nothing rebinds, stops the service, and
        // starts it again from a separate thread. Clearing restartPending sends a second
        // disconnect report to the else branch.
        if (GalnoNoService.restartPending) {
            FVMainServiceWrapper.setDestroyed(wrapper, true);
            GalnoNoService.restartPending = false;
            AndroidUtils.stopForegroundSafe(wrapper.service, true);
            FooApp.context.stopService(new Intent(FooApp.context, GalnoNoService.class));
            new Thread(new ShowMainUiRunnable(this)).start();
        } else {
            boolean disableMain = AppSettings2.getInstance().getBoolean("disable_galnono", false);
            FooApp.mainHandler.postDelayed(new StopServiceRunnable(this, disableMain), 100);
        }

    }
}
