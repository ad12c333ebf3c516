/*
 * Permission activity with no behaviour beyond PermissionActivity's.
 */
package com.galnono.android.permission.permissionactivity;

import app.permission3.PermissionActivity;

public class MainUIServicePermissionActivity extends PermissionActivity {

}
