/*
 * Starts screen recording once the camera permission is held. Otherwise it requests the permission
 * first and hands the outcome to CameraPermissionResultCallback, which finishes the start only on
 * grant.
 */
package com.galnono.android.galnono;

import android.Manifest;

import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;

import com.galnono.android.FooApp;

class CameraPermissionTask implements Runnable {

    final MainUiStub stub;

    CameraPermissionTask(MainUiStub stub) {
        this.stub = stub;
    }

    @Override
    public void run() {
        if (!PermissionManager.getInstance().hasPermission(FooApp.context, Manifest.permission.CAMERA)) {
            PermissionCallback callback = new CameraPermissionResultCallback(this);
            PermissionManager.getInstance().requestPermissions(new String[]{
                    Manifest.permission.CAMERA
            }, callback, FooApp.context, FooApp.uiCreator, null);
            // The return means recording is never started on the request path; the callback
            // schedules it later if the user grants.
            return;
        }
        stub.mainService.startScreenRecord();

    }
}
