/*
 * Posted by CameraPermissionCallback after the camera permission is granted; it reopens the plugin
 * through the UI, using the plugin id and options that callback kept.
 */
package com.galnono.android.galnono;

class CameraPermissionRetryRunnable implements Runnable {
    final CameraPermissionCallback permissionCallback;

    CameraPermissionRetryRunnable(CameraPermissionCallback cameraPermissionCallback) {
        this.permissionCallback = cameraPermissionCallback;
    }

    @Override // java.lang.Runnable
    public void run() {
        CameraPermissionCallback cameraPermissionCallback = this.permissionCallback;
        cameraPermissionCallback.ui.openPlugin(cameraPermissionCallback.pluginId, cameraPermissionCallback.options);
    }
}
