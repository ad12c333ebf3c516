package com.galnono.android.galnono.fvprocess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import callback.DataCallback;
import callback.ReceiverCallback;

import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.galnono.guide.PermissionSettingsActivity;
import com.galnono.android.galnono.syswidget.FVSysWidgetProvider;

import app.permission2.PermissionManager;
import app.util2.LogUtil;

/**
 * Handles the app's control intents and restarts GalnoNoService when it does not answer a ping.
 */
public class FooDaemonReceiver extends BroadcastReceiver {

    /**
     * Static, so one listener serves every instance, including the one inside BootReceiverFV.
     */
    static ReceiverCallback listener;
    public void setListener(ReceiverCallback cb) {
        listener = cb;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.logError("FooDaemonReceiver", "FooDaemonReceiver onReceive " + action);

        // These three actions match case-insensitively. AUTO_CLICK_SWITCH and EXIT_FV_PROCESS end
        // here. GLOBAL_ICON_SWITCH also goes on to the listener or the ping below.
        if ("com.galnono.android.intent.AUTO_CLICK_SWITCH".equalsIgnoreCase(action)) {
            PermissionManager.getInstance().setEnabled(!PermissionManager.getInstance().isAutoClickEnabled());
            return;
        } else if ("com.galnono.android.intent.GLOBAL_ICON_SWITCH".equalsIgnoreCase(action)) {
            FVSysWidgetProvider.toggleGlobalIcon();
        } else if ("com.galnono.android.intent.EXIT_FV_PROCESS".equalsIgnoreCase(action)) {
            System.exit(0);
            return;
        }

        // A set listener takes every remaining action, and the service restart check below is
        // skipped.
        if (listener != null) {
            listener.onReceive(context, intent);
            return;
        }

        // An exit request must not trigger the restart below. This match is case-sensitive.
        if ("com.galnono.android.intent.EXIT_FV_SERVICE".equals(action))
            return;

        LocalSocketService.pingServer("GalnoNoService", new DataCallback() {
                    @Override
                    public void onData(Object source, Object data) {
                        // false means the service did not answer. It is restarted on the main
                        // thread, only if the required permissions are granted and mainHandler
                        // exists.
                        if (!(boolean) data) {
                            Handler h = FooApp.mainHandler;
                            if (h != null) {
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (PermissionManager.getInstance().isAllGranted()) {
                                            PermissionSettingsActivity.startGalnoNoService(context, false, false, false, true);
                                        }
                                    }
                                });

                            }
                        }
                    }
                });
    }
}
