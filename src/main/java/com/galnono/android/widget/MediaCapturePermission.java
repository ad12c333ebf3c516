/*
 * Handles the answer to the audio part of a WebView media-capture request. A yes adds audio
 * capture to the resource list. When video was also requested, a second dialog is opened, stored
 * in mediaDialog and answered by VideoCaptureGrant. Otherwise the list is granted now.
 */
package com.galnono.android.widget;

class MediaCapturePermission implements callback.DataCallback {
	final ChromeClient chromeClient;
	final java.util.ArrayList resources;
	final boolean requestVideo;
	final android.webkit.PermissionRequest request;
	MediaCapturePermission(ChromeClient chromeClient, java.util.ArrayList resources, boolean requestVideo, android.webkit.PermissionRequest request) {
		this.chromeClient = chromeClient;
		this.resources = resources;
		this.requestVideo = requestVideo;
		this.request = request;
	}

	@Override
	public void onData(Object key, Object value) {
		if ((boolean) value == true) {
			resources.add(android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE);
		}
		if (requestVideo) {
			// The shared list goes to VideoCaptureGrant through this object, which grants the
			// combined resources.
			chromeClient.mediaDialog = (com.galnono.android.dialog.MessageDialog)chromeClient.webWidget.showPermissionDialog(chromeClient.webWidget.context.getString(app.util2.StringResources.request_video_permission), new VideoCaptureGrant(this), false);
		} else {
			chromeClient.mediaDialog = null;
			// The raw list is copied into a String[] for grant(); if nothing was accepted, the
			// array is empty.
			String[] arr = new String[resources.size()];
			for (int i=0; i<resources.size(); i++) {
				arr[i] = (String) resources.get(i);
			}
			request.grant(arr);
		}
	}
}
