package com.galnono.android.widget;

/**
 * Handles the answer to the video dialog that follows the audio dialog. A yes adds video capture
 * to the shared resource list. It then clears mediaDialog and grants every resource gathered so
 * far.
 */
class VideoCaptureGrant implements callback.DataCallback {
	final MediaCapturePermission mediaPermission;
	VideoCaptureGrant(MediaCapturePermission mediaPermission) {
		this.mediaPermission = mediaPermission;
	}

	@Override
	public void onData(Object key, Object value) {
		if ((boolean) value == true) {
			mediaPermission.resources.add(android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE);
		}
		mediaPermission.chromeClient.mediaDialog = null;
		// Any audio resource added earlier is granted together with video; if both were declined,
		// an empty array is granted.
		String[] arr = new String[mediaPermission.resources.size()];
		for (int i=0; i<mediaPermission.resources.size(); i++) {
			arr[i] = (String) mediaPermission.resources.get(i);
		}
		mediaPermission.request.grant(arr);
	}
}
