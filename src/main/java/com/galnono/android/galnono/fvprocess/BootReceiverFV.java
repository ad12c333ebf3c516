package com.galnono.android.galnono.fvprocess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util2.LogUtil;

/**
 * Passes every broadcast to its own FooDaemonReceiver, so boot intents go through the same
 * handling as daemon intents.
 */
public class BootReceiverFV extends BroadcastReceiver {
    private FooDaemonReceiver daemonReceiver = new FooDaemonReceiver();
    public BootReceiverFV() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.logError("BootReceiverFV", "BootReceiverFV onReceive " + intent.getAction());
        daemonReceiver.onReceive(context, intent);
    }
}
