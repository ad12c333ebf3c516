/*
 * Base activity for guide screens that reports its lifecycle to FooApp.progressHandle when one is
 * set: creation after super.onCreate, destruction after super.onDestroy. If the handle asks to
 * exit on destroy, a background thread waits four seconds and asks again, and it ends the process
 * only if the answer still holds.
 */
package com.galnono.android.galnono.guide;

import android.os.Bundle;

import com.galnono.android.FooApp;

import app.permission3.BasePermissionActivity;
import app.util2.AndroidUtils;

public abstract class GuideActivityBase extends BasePermissionActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FooApp.progressHandle != null) {
            FooApp.progressHandle.onGuideCreated();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (FooApp.progressHandle != null) {
            FooApp.progressHandle.onGuideDestroyed();
            if (FooApp.progressHandle.shouldExit()) {
                new Thread(new Runnable() {
                    public void run() {
                        AndroidUtils.sleepMillis(4000);
                        if (FooApp.progressHandle.shouldExit()) {
                            System.exit(0);
                        }
                    }
                }).start();

            }
        }

    }

    @Override
    protected void onPermissionRequestDone() {

    }
}
