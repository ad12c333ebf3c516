/*
 * When the lowest bit of the permission state is clear, opens PermissionRequestActivity with two
 * extras. In every case it then closes system dialogs and cancels the notification whose id came
 * in the "id" extra.
 */
package com.galnono.android.galnono.guide;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.accessibility.PermissionUtils;
import app.util2.AndroidUtils;

public class FloatWindowPermsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ((PermissionUtils.getPermissionState() & 0x1) == 0) {
            Intent i = new Intent(context, PermissionRequestActivity.class);
            i.putExtra("show_safeguard_galnono", false);
            i.putExtra("display_flag",1);
            AndroidUtils.startActivitySafe(context, i);
        }

        AndroidUtils.closeSystemDialogs();

        int id = intent.getIntExtra("id", 0);
        // An id of 0, which is also the default when the extra is absent, cancels no notification.
        if (id != 0) {
            NotificationManager ntfManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            ntfManager.cancel(id);
        }
    }
}
