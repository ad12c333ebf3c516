/*
 * Shows an immersive full-screen window that hides the status and navigation bars. It hides them
 * again two seconds after the system shows them. It closes when a STOP_FULLSCREEN action arrives
 * through the action receiver listener registered under key 1. That listener is added in onCreate
 * and removed both when the action arrives and in onDestroy. When FooApp.isFvFile is set, the
 * activity finishes right after this setup.
 */
package com.galnono.android.galnono;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import callback.ReceiverCallback;

import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.BaseActivity;

import app.util2.PathUtils2;
import app.util2.LogUtil;

public class FullScreenActivity extends BaseActivity {
    /**
     * Kept so that the same listener instance can be passed to removeListener.
     */
    ReceiverCallback stopReceiver;

    public void hideSystemUi(Window window) {
        // Immersive full screen: hide status and navigation bars
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // FLAG_FULLSCREEN is set only when isLegacy is false; the system UI flags are applied in
        // either case.
        if (!AndroidVersion.isLegacy()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        window.setAttributes(attributes);
        hideSystemUi(window);
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            public void onSystemUiVisibilityChange(int i) {
                LogUtil.logDebug("FullScreenActivity", "onSystemUiVisibilityChange " + i);
                // A visibility of 0 means the bars are visible again. Hiding is posted 2000 ms
                // later on the main handler rather than done immediately.
                if (i == 0) {
                    FooApp.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FullScreenActivity.this.hideSystemUi(FullScreenActivity.this.getWindow());
                        }
                    }, 2000);
                }
            }
        });
        FooActionReceiver.addListener(1, this.stopReceiver = new ReceiverCallback() {
            public void onReceive(Context context, Intent intent) {
                if ("com.galnono.android.intent.STOP_FULLSCREEN".equalsIgnoreCase(intent.getAction())) {
                    // Unregisters before finishing; onDestroy removes the same listener again.
                    FooActionReceiver.removeListener(1, FullScreenActivity.this.stopReceiver);
                    FullScreenActivity.this.finish();
                }
            }
        });
        if (FooApp.isFvFile) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        FooActionReceiver.removeListener(1, this.stopReceiver);
        super.onDestroy();
    }
}
