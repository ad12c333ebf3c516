/*
 * Runnable posted on the main handler once the camera permission is granted; it passes the stored
 * PermissionRequest back to ChromeClient.onPermissionRequest.
 */
package com.galnono.android.widget;

class CameraGrantTask implements Runnable {
	final CameraPermissionCallback cameraCallback;
	CameraGrantTask(CameraPermissionCallback cameraCallback) {
		this.cameraCallback = cameraCallback;
	}

	@Override
	public void run() {
		cameraCallback.chromeClient.onPermissionRequest(cameraCallback.request);
	}
}
