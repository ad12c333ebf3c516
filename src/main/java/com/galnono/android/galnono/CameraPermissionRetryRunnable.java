package com.galnono.android.galnono;

/**
 * Runs on the handler after CameraPermissionCallback has seen the camera permission granted.
 */
class CameraPermissionRetryRunnable implements Runnable {
    final CameraPermissionCallback this$0;

    CameraPermissionRetryRunnable(CameraPermissionCallback cameraPermissionCallback) {
        this.this$0 = cameraPermissionCallback;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Opens the plugin again with the same id and options that were first requested.
        CameraPermissionCallback cameraPermissionCallback = this.this$0;
        cameraPermissionCallback.ui.openPlugin(cameraPermissionCallback.pluginId, cameraPermissionCallback.options);
    }
}
