/*
 * Handles the app's notification actions. One extra makes every floating window visible again;
 * another stops speech by cancelling the notification and releasing the TtsEngine stored under the
 * same id.
 */
package com.galnono.android;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tts.TtsEngine;
import app.util2.AndroidUtils;

public class FvNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getBooleanExtra("restore_window", false)) {
                FooApp.floatWindowManager.setAllVisible(true);
            } else if (intent.getBooleanExtra("stop_tts",false)) {
                // A missing extra yields 0, which counts as no id, so nothing is cancelled or
                // released.
                int id = intent.getIntExtra("notification_id", 0);
                AndroidUtils.closeSystemDialogs();
                if (id!=0) {
                    NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(id);

                    TtsEngine ttsEngine = TtsEngine.getById(id);
                    if (ttsEngine != null) {
                        ttsEngine.release();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the try even when an exception was caught, so system dialogs are closed on
        // every path.
        AndroidUtils.closeSystemDialogs();
    }
}
