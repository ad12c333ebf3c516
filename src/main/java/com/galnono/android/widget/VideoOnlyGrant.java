package com.galnono.android.widget;

/**
 * Handles the answer to a video-only capture dialog. A yes adds video capture to the resource
 * list. It then clears mediaDialog and grants the list.
 */
class VideoOnlyGrant implements callback.DataCallback {
	final ChromeClient chromeClient;
	final java.util.ArrayList resources;
	final android.webkit.PermissionRequest request;
	VideoOnlyGrant(ChromeClient chromeClient, java.util.ArrayList resources, android.webkit.PermissionRequest request) {
		this.chromeClient = chromeClient;
		this.resources = resources;
		this.request = request;
	}

	@Override
	public void onData(Object key, Object value) {
		if ((boolean) value == true) {
			resources.add(android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE);
		}
		chromeClient.mediaDialog = null;
		// The raw list is copied into a String[] for grant(); a declined request with an empty
		// list grants an empty array.
		String[] arr = new String[resources.size()];
		for (int i=0; i<resources.size(); i++) {
			arr[i] = (String) resources.get(i);
		}
		request.grant(arr);
	}
}
