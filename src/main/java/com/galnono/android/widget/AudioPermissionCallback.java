/*
 * Receives the outcome of a runtime RECORD_AUDIO request made for a WebView PermissionRequest.
 * When it is granted, a RecordAudioGrantTask is posted to the main handler and passes the same
 * request back to ChromeClient.onPermissionRequest. Otherwise a long permission-denied toast is
 * shown.
 */
package com.galnono.android.widget;

import android.widget.Toast;
import app.util2.ResourceUtil;

import app.util2.ToastUtils;


class AudioPermissionCallback extends app.permission2.PermissionCallback {
	final ChromeClient chromeClient;
	final android.webkit.PermissionRequest request;
	AudioPermissionCallback(ChromeClient chromeClient, android.webkit.PermissionRequest request) {
		this.chromeClient = chromeClient;
		this.request = request;
	}

	@Override
	public void onResult(java.util.HashMap res) {
		if (isGranted(android.Manifest.permission.RECORD_AUDIO)) {
			com.galnono.android.FooApp.mainHandler.post(new RecordAudioGrantTask(this));
		} else {
			ToastUtils.show(ResourceUtil.getString(app.util2.StringResources.permission_denied), Toast.LENGTH_LONG);
		}
	}
}
