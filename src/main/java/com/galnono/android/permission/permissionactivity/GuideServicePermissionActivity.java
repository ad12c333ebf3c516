/*
 * Permission activity that flags the app as entered from the guide.
 */
package com.galnono.android.permission.permissionactivity;

import android.os.Bundle;

import com.galnono.android.FooApp;

import app.permission3.PermissionActivity;

public class GuideServicePermissionActivity extends PermissionActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already true while the base setup runs.
        FooApp.fromGuide = true;
        super.onCreate(savedInstanceState);
    }

}
