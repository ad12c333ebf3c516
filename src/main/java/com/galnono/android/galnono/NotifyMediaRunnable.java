/*
 * Installs the APK at the resolve callback's path, passing both the full path and its relative
 * path to the installer; AppResolveCallback posts this on the work handler.
 */
package com.galnono.android.galnono;

import app.util2.ApkInstaller;
import app.util2.PathUtils2;

class NotifyMediaRunnable implements Runnable {
    final AppResolveCallback resolveCallback;

    @Override
    public void run() {
        String apkPath = this.resolveCallback.path;
        ApkInstaller.installApk(apkPath, PathUtils2.getRelativePath(apkPath));
    }

    NotifyMediaRunnable(AppResolveCallback callback) {
        this.resolveCallback = callback;
    }
}
