package com.galnono.android.galnono.fvprocess;

import androidx.core.app.NotificationManagerCompat;

import com.galnono.android.FooApp;

import app.permission2.PermissionCallback;

import java.util.HashMap;

/**
 * Result of the POST_NOTIFICATIONS request made by GalnoNoService.updateAdbState.
 */
class NotificationPermissionCallback extends PermissionCallback {
    final GalnoNoService service;

    NotificationPermissionCallback(GalnoNoService galnoNoService) {
        this.service = galnoNoService;
    }

    @Override
    public void onResult(HashMap hashMap) {
        // Either a granted POST_NOTIFICATIONS result or notifications that are already enabled
        // lets the icon and notification refresh proceed.
        if (isGranted("android.permission.POST_NOTIFICATIONS") || NotificationManagerCompat.from(FooApp.context).areNotificationsEnabled()) {
            this.service.refreshIconState();
            this.service.refreshNotification();
            GalnoNoService.setFullScreenMode(this.service, true);
        }
        // The overlay state refresh runs whatever the notification outcome was.
        if (GalnoNoService.isOverlayReady(this.service)) {
            this.service.actionHandler.setEnabled(true);
        }
    }
}
