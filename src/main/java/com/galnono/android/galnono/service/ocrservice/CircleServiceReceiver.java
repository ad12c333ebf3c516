/*
 * Forwards each broadcast to the callback that CircleService's static initializer installs. If
 * that class has not been loaded in this process yet, the callback is null and the broadcast ends
 * the process instead.
 */
package com.galnono.android.galnono.service.ocrservice;

import static app.util2.LogUtil.logDebug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import callback.ReceiverCallback;

public class CircleServiceReceiver extends BroadcastReceiver {

    private static final String TAG="CircleServiceReceiver";

    static ReceiverCallback callback;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        logDebug(TAG, "TessOCRServiceReceiver receive action " + action);
        if (callback != null)
            callback.onReceive(context, intent);
        else {
            System.exit(0);
        }
    }


}
