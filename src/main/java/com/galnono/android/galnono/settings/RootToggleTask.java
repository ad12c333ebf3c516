/*
 * Carries out one root option change posted by FooRootSetting. Enabling first tests for root: on
 * failure it sets the shared results flag and leaves the preference untouched, on success it
 * stores the preference and switches on the matching component or service. Disabling writes the
 * preference unless the flag is set, undoes the option, and clears the flag. Every enable pass
 * ends by posting UpdateToggleItemTask to the main handler to fix the row.
 */
package com.galnono.android.galnono.settings;

import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.clipboard.ClipboardMonitor;
import com.galnono.android.galnono.FVRootInstaller;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.galnono.fvprocess.FooInputMethodService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import app.accessibility.PermissionUtils;
import app.util2.AndroidUtils;
import app.util2.RootShell;
import app.util2.ToastUtils;

class RootToggleTask implements Runnable {

    final boolean enabled;
    final boolean[] results;
    final String key;
    final FVPrefItem item;
    final String title;

    @Override
    public void run() {
        if (enabled) {
            // A failed root test only writes the startRootHelper value and sets results[0], so the
            // next disable pass on this switch will not write the preference.
            if (!RootShell.isRooted(true)) {
                AppSettings2.getInstance().setIntPref("startRootHelper", 2);
                ToastUtils.show(R.string.root_test_failed, Toast.LENGTH_LONG);
                results[0] = true;
            } else {
                AppSettings2.getInstance().setIntPref("startRootHelper", 1);
                AppSettings2.getInstance().setBooleanPref(key, enabled);
                if (key.equals("rootExplorer")) {
                    FooApp.rootExplorer = true;
                    GalnoNoMainUI.getInstance().sendKeyValue("rootExplorer", null);
                } else if (key.equals("rootInstall")) {
                    AndroidUtils.setComponentEnabled(true, FVRootInstaller.class.getName());
                } else if (key.equals("clip_monitor_enable")) {
                    // The clipboard monitor needs READ_LOGS granted through root; when needRestart
                    // is set, the restart prompt is posted to the main handler instead of starting
                    // the monitor.
                    RootShell.grantPermission(true, "android.permission.READ_LOGS");
                    if (FooRootSetting.getNeedRestart(setting)) {
                        FooApp.mainHandler.post(new RestartPromptTask(this));
                    } else {
                        ClipboardMonitor.getInstance().startMonitor();
                    }
                }
                // Runs for every key once the root test has passed.
                RootShell.setSecureSettings(true);
                // Not part of the chain above; it enables the keyboard service and the input
                // method.
                if (key.equalsIgnoreCase("fvKeyboardEnable")) {
                    AndroidUtils.setComponentEnabled(true, FooInputMethodService.class.getName());
                    PermissionUtils.setInputMethodEnabled(true);
                }
            }

            // Posted whether or not the test passed, so the row title is put back in both cases.
            FooApp.mainHandler.post(new UpdateToggleItemTask(this));
        } else {
            // A set flag means this disable follows a failed enable, which never wrote the
            // preference, so it is left alone.
            if (!results[0]) {
                AppSettings2.getInstance().setBooleanPref(key, enabled);
            }
            // The teardown below runs even when the preference write was skipped.
            if (key.equals("rootExplorer")) {
                FooApp.rootExplorer = false;
                GalnoNoMainUI.getInstance().sendKeyValue("rootExplorer", null);
            } else if (key.equals("rootInstall")) {
                AndroidUtils.setComponentEnabled(false, FVRootInstaller.class.getName());
            } else if (key.equalsIgnoreCase("fvKeyboardEnable")) {
                AndroidUtils.setComponentEnabled(false, FooInputMethodService.class.getName());
                PermissionUtils.setInputMethodEnabled(false);
            } else if (key.equalsIgnoreCase("clip_monitor_enable")) {
                ClipboardMonitor.getInstance().stopMonitor();
            }

            // Clears the flag so the next disable on this switch writes normally.
            results[0] = false;
        }
    }


    final FooRootSetting setting;

    RootToggleTask(FooRootSetting setting, boolean enabled, boolean[] results, String key, FVPrefItem item, String title) {
        this.setting = setting;
        this.enabled = enabled;
        this.results = results;
        this.key = key;
        this.item = item;
        this.title = title;
    }
}
