package com.galnono.android.galnono.fvprocess;

import androidx.core.app.NotificationManagerCompat;

import com.galnono.android.FooApp;

import app.permission2.PermissionCallback;

import java.util.HashMap;

class GalnoNoService$PermissionResultCallback extends PermissionCallback {
    final GalnoNoService this$0;

    GalnoNoService$PermissionResultCallback(GalnoNoService galnoNoService) {
        this.this$0 = galnoNoService;
    }

    @Override
    public void onResult(HashMap hashMap) {
        // Either a granted POST_NOTIFICATIONS result or notifications that are already enabled
        // lets the icon and notification refresh proceed.
        if (isGranted("android.permission.POST_NOTIFICATIONS") || NotificationManagerCompat.from(FooApp.appContext).areNotificationsEnabled()) {
            this.this$0.refreshIconState();
            this.this$0.refreshNotification();
            GalnoNoService.setFullScreenMode(this.this$0, true);
        }
        // The overlay state refresh runs whatever the notification outcome was.
        if (GalnoNoService.isOverlayReady(this.this$0)) {
            this.this$0.actionHandler.refreshState(true);
        }
    }
}
