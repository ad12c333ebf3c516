package com.galnono.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util2.LogUtil;

public class BootReceiverMainui extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.logError("BootReceiverMainui", "BootReceiverMainui onReceive " + intent.getAction());
        // The broadcast is dropped while no shared receiver instance exists.
        if (FooActionReceiver.getInstance() != null) {
            FooActionReceiver.getInstance().onReceive(context, intent);
        }
    }
}
