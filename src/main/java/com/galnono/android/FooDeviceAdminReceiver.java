package com.galnono.android;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that lets the app lock the screen (res/xml/device_admin).
 */
public class FooDeviceAdminReceiver extends DeviceAdminReceiver {
}
