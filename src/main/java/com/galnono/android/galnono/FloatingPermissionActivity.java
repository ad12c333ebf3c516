/*
 * Base activity that makes sure the floating-window service can run before handing control to the
 * subclass's onReady. It skips the checks when an overlay mode flag is already set. When the
 * overlay permission bit is missing, it sends the user to the permission request screen and
 * finishes. Otherwise it pings the service and retries through the settings flow up to three
 * times, then opens the permission settings screen and finishes.
 */
package com.galnono.android.galnono;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.fooclasses.BaseActivity;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.PermissionRequestActivity;
import com.galnono.android.galnono.guide.PermissionSettingsActivity;

import app.accessibility.PermissionUtils;
import app.util2.ResourceUtil;
import app.util2.AndroidUtils;

public abstract class FloatingPermissionActivity extends BaseActivity{
    Handler handler;

    protected void checkFloatingPermission(DataCallback callback) {
        // With a null callback, the overlay flags are ignored and the permission path below runs
        // instead.
        if ((FooApp.systemOverlayMode || FooApp.accessibilityOverlayMode) && callback != null) {
            callback.onData(null, true);
        } else {
            // When bit 0 of getPermissionState is clear, the callback is never called and this
            // activity finishes.
            if ((PermissionUtils.getPermissionState() & 1) == 0) {
                Toast.makeText(this, R.string.authorize_floating_windows_fail, Toast.LENGTH_LONG).show();
                PermissionRequestActivity.startPermissionActivity(this, ResourceUtil.getString(R.string.menu_float), null, 1, false);
                finish();
            } else {
                // The "disable_galnono" preference is cleared before pinging.
                if (AppSettings2.getInstance().getBoolean("disable_galnono", false)) {
                    AppSettings2.getInstance().setBooleanPref("disable_galnono", false);
                }
                LocalSocketService.pingServer("GalnoNoService", callback);
            }
        }
    }

    private int count = 0;

    /**
     * count is kept across calls. The first ping plus three retries makes four pings; after the
     * fourth failure, count is 3 and the settings screen opens.
     */
    void retryPermissionFlow(DataCallback callback) {
        if (count >= 3) {
            Intent intent = new Intent(this, PermissionSettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AndroidUtils.startActivitySafe(this, intent);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            return;
        }
        PermissionSettingsActivity.startGalnoNo(this, false,true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LocalSocketService.pingServer("GalnoNoService", callback);
            }
        }, 2000);
        count++;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() only schedules the close, so return at once rather than continue to the handler
        // setup and the permission check below.
        if (AndroidUtils.isCustomRom()) {
            if (!AppSettings2.getInstance().getBoolean("policy_dlg_shown", false)) {
                finish();
                return;
            }
        }
        // Created on the main thread before the check, because the callback posts onReady and
        // delayed retries through it.
        handler = new Handler();
        checkFloatingPermission(new DataCallback() {
            @Override
            public void onData(Object from, Object data) {
                // The cast needs data to be a non-null Boolean. The retry passes this same
                // callback, so each new ping reports back here.
                if ((boolean) data) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onReady();
                        }
                    });
                } else {
                    retryPermissionFlow(this);
                }
            }
        });
    }

    /**
     * Runs on the main thread, posted through handler once the service answered true.
     */
    abstract void onReady();
}
