/*
 * Runs the root check for the developer-mode row on a new background thread, then posts the
 * outcome to FooApp.mainHandler so the UI work runs on that handler's thread. If the device is
 * rooted, it posts a RootSettingTask, which reads this task's listener, window and view. Otherwise
 * it posts a long failure toast.
 */
package com.galnono.android.galnono.settings;

import android.view.View;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.model.FloatWindow;
import app.util2.RootShell;
import app.util2.ToastUtils;

class DeveloperModeEnableTask implements Runnable {
    final DeveloperModeClickListener listener;
    final FloatWindow window;
    final View view;

    DeveloperModeEnableTask(DeveloperModeClickListener listener, FloatWindow window, View view) {
        this.listener = listener;
        this.window = window;
        this.view = view;
    }

    @Override
    public void run() {
        // run() is itself posted to FooApp.mainHandler, so RootShell.isRooted(true) is moved onto
        // a new thread and kept off that handler's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (RootShell.isRooted(true)) {
                    // On success the inflate and attach are posted again, to FooApp.mainHandler.
                    FooApp.mainHandler.post(new RootSettingTask(DeveloperModeEnableTask.this));
                } else {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(R.string.enable_developer_mode_fail, Toast.LENGTH_LONG);
                        }
                    });
                }
            }
        }).start();
    }
}
