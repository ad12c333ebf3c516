/*
 * Handles the screen-recorder notification actions; system dialogs are closed first. Stop ends all
 * recordings and cancels the notification named by the id extra. Pause/resume pauses when any
 * recorder is running and otherwise calls stopFinishedRecorders. Edit, camera and setting go
 * through the service's action handler, with camera refused below Lollipop. Other actions are
 * ignored.
 */
package com.galnono.android.galnono.screencapture;

import app.util2.AndroidVersion;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.PathUtils2;
import app.util2.AndroidUtils;
import app.util2.FileLogger;
import app.util2.ToastUtils;

public class ScreenRecorderNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 0 is the default when the extra is missing, and in that case no notification is
        // cancelled.
        int notifyId = intent.getIntExtra("notification_id", 0);
        AndroidUtils.closeSystemDialogs();

        String action = intent.getAction();
        if (action.equals("com.galnono.android.intent.screenRecorder_stop")) {
            ScreenRecorderManager.getInstance().stopAll();

            if (notifyId != 0) {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
            }
            FileLogger.log("Receive stop screen recorder notification");
        } else if (action.equals("com.galnono.android.intent.screenRecorder_pause_resume")) {
            if (ScreenRecorderManager.getInstance().isAnyRecording()) {
                ScreenRecorderManager.getInstance().pauseAll();
            } else {
                ScreenRecorderManager.getInstance().stopFinishedRecorders();
            }
        } else if (action.equals("com.galnono.android.intent.screenRecorder_edit")) {
            // These branches use GalnoNoService.getInstance() without a null check, so they need
            // the service instance to exist.
            GalnoNoService.getInstance().actionHandler.handleEditAction();
        } else if (action.equals("com.galnono.android.intent.screenRecorder_camera")) {
            // Below API 21 the camera action only shows an unsupported-operation toast.
            if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.LOLLIPOP) {
                ToastUtils.show(R.string.msg_operation_unsupported, Toast.LENGTH_LONG);
            } else {
                GalnoNoService.getInstance().actionHandler.handleCameraAction();
            }
        } else if (action.equals("com.galnono.android.intent.screenRecorder_setting")) {
            GalnoNoService.getInstance().actionHandler.setIntValue(200);

        }
    }
}
