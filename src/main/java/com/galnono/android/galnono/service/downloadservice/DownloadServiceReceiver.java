/*
 * Forwards each received broadcast to the ReceiverCallback that DownloadService.onCreate stores in
 * the static field. When no service has registered in this process, the receiver ends the process
 * instead of handling the broadcast.
 */
package com.galnono.android.galnono.service.downloadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util2.LogUtil;
import callback.ReceiverCallback;

public class DownloadServiceReceiver extends BroadcastReceiver {

	static ReceiverCallback service;
	private static final String TAG = "DownloadServiceReceiver";

	public static void setService(ReceiverCallback s) {
		service = s;
	}

	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		LogUtil.logDebug(TAG, "DownloadServiceReceiver receive action " + action);
		if (service != null)
			service.onReceive(ctx, intent);
		else
			System.exit(0);
	}
}
