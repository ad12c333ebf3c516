/*
 * A short-lived activity, started from the app context, that sends the daily notification on a
 * background thread and finishes itself half a second later. launch() debounces starts: while an
 * earlier launch is still marked active, another call within five seconds is dropped. The static
 * state is guarded by lock and is set in launch and onCreate. It is cleared in onPause when
 * finishing and again in onDestroy, and finishInstance can close the live instance from elsewhere.
 * When both version checks pass, an int extra picks plain fullscreen or a transparent edge-to-edge
 * window; otherwise a no-display theme is used.
 */
package com.galnono.android.galnono;

import app.util2.AndroidVersion;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.StoragePaths;
import com.galnono.android.fooclasses.BaseActivity;

import app.util2.PathUtils2;
import app.util2.LogUtil;

public class ReSendDailyNotifyActivity extends BaseActivity {
    public static final String TAG = "ReSendDailyNotifyActivity";
    private static boolean launched = false;
    private static long lastLaunchTime = 0;
    /**
     * The debounce window applies only while launched is true, so once the flag is cleared a new
     * launch goes through at once.
     */
    private static int minIntervalMs = 5000;

    private static ReSendDailyNotifyActivity instance = null;
    private Handler handler = null;
    private static Object lock = new Object();

    /**
     * Holding lock keeps this from interleaving with onCreate, onPause and onDestroy, which set or
     * clear the same field.
     */
    public static void finishInstance() {
        synchronized (lock) {
            if (instance != null) {
                instance.finish();
                instance = null;
            }
        }
    }

    public static void launch() {
        synchronized (lock) {
            if (launched) {
                long cur = System.currentTimeMillis();
                // Example: launched at t=1000 and still active, a call at t=4000 returns (3000 <
                // 5000), while a call at t=7000 starts another activity.
                if (cur - lastLaunchTime < minIntervalMs)
                    return;
            }

            launched = true;
            lastLaunchTime = System.currentTimeMillis();
        }

        try {
            LogUtil.logError(TAG, "#######ReSendDailyNotifyActivity to start");

            Intent intent = new Intent(FooApp.context, ReSendDailyNotifyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The extra is added only under the same version test onCreate uses. A negative
            // priority is left out, so onCreate falls back to its default of -1.
            if (StoragePaths.appVersion >= 23 && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
                if (LocalSocketService.instance != null) {
                    int p = LocalSocketService.instance.getPriority();
                    if (p >= 0)
                        intent.putExtra("currentStatusBarHeight", p);
                }
            }

            FooApp.context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the flag lets the next launch retry at once instead of waiting out the
            // interval.
            launched = false;
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (StoragePaths.appVersion >= 23 && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {

            int priority = getIntent().getIntExtra("currentStatusBarHeight", -1);
            // Only 0 selects the plain fullscreen window; any other value, including the -1
            // default, selects the transparent edge-to-edge layout below.
            if (priority == 0) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                Window wndow = getWindow();
                wndow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    window.getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.TRANSPARENT);
                    window.setNavigationBarColor(Color.TRANSPARENT);
                }
            }

        } else {
            setTheme(android.R.style.Theme_NoDisplay);
        }

        synchronized (lock) {
            instance = this;
        }
        // The send runs off the main thread, independent of the 500 ms finish timer below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.logError(TAG, "#######ReSendDailyNotifyActivity send");
                DailyCheck.sendDailyNotify();
            }
        }).start();

        handler = new Handler();
        // Finishes after 500 ms whether or not the send thread has completed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.logError(TAG, "#######ReSendDailyNotifyActivity to finish");
                finish();
            }
        }, 500);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogUtil.logError(TAG, "#######ReSendDailyNotifyActivity onDestroy finish");
        synchronized (lock) {
            launched = false;
            // The instance is cleared only if it still points to this activity, so a newer one
            // registered by a later onCreate is kept.
            if (instance == this) {
                instance = null;
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resetting state as soon as the activity starts finishing frees launch() before onDestroy
        // arrives.
        if (isFinishing()) {
            LogUtil.logError(TAG, "#######ReSendDailyNotifyActivity onPause finish");
            synchronized (lock) {
                launched = false;
                if (instance == this) {
                    instance = null;
                }
            }

        }
    }

}
