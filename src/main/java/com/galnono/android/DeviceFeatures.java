package com.galnono.android;

import android.content.pm.PackageManager;

/**
 * Hardware the device has.
 */
public class DeviceFeatures {
    public static boolean hasFlashlight() {
        return FooApp.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
