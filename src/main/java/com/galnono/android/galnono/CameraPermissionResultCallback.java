/*
 * Handles the outcome of the camera request made by CameraPermissionTask. On grant it schedules
 * the screen-record start. On permanent denial it opens this app's system settings page. Otherwise
 * it shows a long toast.
 */
package com.galnono.android.galnono;

import android.Manifest;
import android.content.Intent;
import android.widget.Toast;

import app.permission2.PermissionCallback;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.MainInterface;

import java.util.HashMap;

class CameraPermissionResultCallback extends PermissionCallback {

    final CameraPermissionTask task;

    CameraPermissionResultCallback(CameraPermissionTask task) {
        this.task = task;
    }

    @Override
    public void onResult(HashMap grantResults) {
        if (isGranted(Manifest.permission.CAMERA)) {
            // The start is not made here: it is posted 400 ms later, and CameraPermissionRetryTask
            // reaches the service through this callback's task field.
            FooApp.mainHandler.postDelayed(new CameraPermissionRetryTask(this), 400L);
        } else if (isPermanentlyDenied(Manifest.permission.CAMERA)) {
            // Permission can no longer be requested; send the user to the app's settings
            MainInterface mainInterface = FooApp.WebWidgetHelper;
            Intent settingsIntent = PackageUtils.createAppSettingsIntent(FooApp.context.getPackageName());
            mainInterface.launchIntent(
FooApp.context, settingsIntent, true);
        } else {
            // A plain denial that can still be asked again only shows the toast; nothing is
            // retried.
            ToastUtils.show(ResourceUtil.getString(R.string.permission_denied), Toast.LENGTH_LONG);
        }
    }
}
