/*
 * Launches and tracks an activity kept alive only on certain devices. startIfNeeded posts
 * startRunnable to the main handler after 100 ms and removes any earlier pending post, so repeated
 * calls lead to one launch. The new activity registers itself in the static instance under lock;
 * finishKeepAlive cancels a pending launch and finishes that instance. Each time the activity
 * resumes it moves its task to the back, and if it was started by a USB attach intent it first
 * refreshes the devices. An intent extra decides whether its window is full screen or draws behind
 * transparent system bars.
 */
package com.galnono.android;

import app.util2.AndroidVersion;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.LogUtil;
import com.galnono.android.fooclasses.BaseActivity;
import usb.DeviceManager;

public class KeepNetworkActivity extends BaseActivity {
    public static final String TAG = "KeepNetworkActivity";
    /**
     * The live activity, or null. It is set in onCreate and cleared by finishKeepAlive, onDestroy,
     * or onPause when finishing, each time under lock.
     */
    public static KeepNetworkActivity instance = null;
    private static final boolean DEBUG = StoragePaths.debugMode;
    private static Object lock = new Object();

    /**
     * Gives other classes in the package the same monitor that guards instance.
     */
    static Object getLock() {
        return lock;
    }

    public KeepNetworkActivity() {
    }

    public static void finishKeepAlive() {

        if (FooApp.mainHandler != null) {
            // The pending launch is cancelled first so a queued start cannot recreate the activity
            // after it has been finished here.
            FooApp.mainHandler.removeCallbacks(startRunnable);

        }

        synchronized (lock) {
            if (instance != null) {

                instance.finish();
                instance = null;
            }
        }
    }

    public static void moveToBackground() {
        if (instance != null) {
            instance.moveTaskToBack(true);
        }
    }

    public static boolean tryStart() {
        return startIfNeeded(false);
    }

    private static Runnable startRunnable = new Runnable() {

        @Override
        public void run() {

            synchronized (lock) {
                LogUtil.logDebug(TAG, "########## to start KeepNetworkActivity");
                Intent keep = new Intent(FooApp.context, KeepNetworkActivity.class);
                // NEW_TASK is required because the launch uses the application context rather than
                // an activity.
                keep.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                // The extra is added only when the app version and the runtime SDK are both at
                // least M and the service exists; a negative priority is left out, so onCreate
                // reads its default of -1.
                if (StoragePaths.appVersion >= Build.VERSION_CODES.M && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M && LocalSocketService.instance != null) {

                    int pivot = LocalSocketService.instance.getPriority();
                    if (pivot >= 0) {
                        keep.putExtra("currentStatusBarHeight", pivot);
                    }

                }
                FooApp.context.startActivity(keep);
            }
        }
    };

    public static boolean startIfNeeded(boolean force) {


        // Returns false without scheduling while FVWebviewActivity.instance exists. Otherwise it
        // returns false when force is false and no device check matches; force skips only the
        // device checks.
        if (FVWebviewActivity.instance != null || (!force && !DeviceUtils.isMiui() && !DeviceUtils.isGalaxyS5Variant() && !DeviceUtils.isGalaxyNote())) {
            return false;
        }

        if (FooApp.mainHandler != null) {
            FooApp.mainHandler.removeCallbacks(startRunnable);

            // Example: three calls within 100 ms cancel each other's posts and lead to a single
            // launch.
            FooApp.mainHandler.postDelayed(startRunnable, 100);
        } else {
            // Without a handler the launch runs at once on the caller's thread.
            startRunnable.run();
        }
        return true;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (StoragePaths.appVersion >= Build.VERSION_CODES.M && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
            int statusBarHeight = getIntent().getIntExtra("currentStatusBarHeight", -1);
            // A value of 0 hides the status bar. A missing value (-1) or any other value makes the
            // window draw behind transparent bars.
            if (statusBarHeight == 0) {
                // hide status bar
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
                    // draw behind transparent system bars
                    Window w = getWindow();
                    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    w.setStatusBarColor(Color.TRANSPARENT);
                    w.setNavigationBarColor(Color.TRANSPARENT);
                }
            }
        } else {
            // Below the version condition, no window is shown at all.
            setTheme(android.R.style.Theme_NoDisplay);
        }

        synchronized (lock) {
            instance = this;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (lock) {
            // The identity check stops an older activity's destroy from clearing a newer instance
            // registered by a later onCreate.
            if (instance == this) {
                instance = null;
            }
        }

    }

    @Override
    protected void onPause() {

        super.onPause();

        // An ordinary pause keeps the registration; only a finishing pause clears it.
        if (!isFinishing())
            return;

        synchronized (lock) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // handle usb device
        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                DeviceManager.getInstance().refresh();
            }

        }

        // Runs on every resume, so the activity moves out of sight whenever it returns to the
        // foreground.
        moveTaskToBack(true);
    }
}
