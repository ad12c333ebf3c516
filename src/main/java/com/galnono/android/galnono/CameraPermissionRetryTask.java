/*
 * Deferred step posted by CameraPermissionResultCallback after the camera grant; it starts screen
 * recording through the owner's task and its stub.
 */
package com.galnono.android.galnono;

class CameraPermissionRetryTask implements Runnable {

    final CameraPermissionResultCallback owner;

    CameraPermissionRetryTask(CameraPermissionResultCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.task.stub.mainService.startScreenRecord();
    }
}
