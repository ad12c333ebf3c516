/*
 * Handles the result of a camera permission request made to open a plugin. If granted, it retries
 * opening the plugin after a short delay. If permanently denied, it launches the app's system
 * settings page. Any other outcome shows a long permission-denied toast.
 */
package com.galnono.android.galnono;

import android.widget.Toast;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.permission2.PermissionCallback;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;

import java.util.HashMap;

class CameraPermissionCallback extends PermissionCallback {
    final GalnoNoMainUI ui;
    final TypedMap options;
    final String pluginId;

    CameraPermissionCallback(GalnoNoMainUI galnoNoMainUI, String pluginId, TypedMap typedMap) {
        this.ui = galnoNoMainUI;
        this.pluginId = pluginId;
        this.options = typedMap;
    }

    @Override // PermissionCallback
    public void onResult(HashMap hashMap) {
        if (isGranted("android.permission.CAMERA")) {
            // 400 ms later on the main handler, CameraPermissionRetryRunnable reopens the plugin
            // with the same id and options this callback holds.
            FooApp.mainHandler.postDelayed(new CameraPermissionRetryRunnable(this), 400L);
        } else if (isPermanentlyDenied("android.permission.CAMERA")) {
            FooApp.WebWidgetHelper.launchIntent(FooApp.context, PackageUtils.createAppSettingsIntent(FooApp.context.getPackageName()), true);
        } else {
            ToastUtils.show(ResourceUtil.getString(R.string.permission_denied), Toast.LENGTH_LONG);
        }
    }
}
