/*
 * Settings screen for ADB-based features: a master switch for the ADB permission and three
 * dependent switches, all stored as AppSettings2 booleans. The three are install, clipboard
 * monitor and Android/data file access. The master switch is kept in line with FVMainUIService's
 * remote state, and the dependent switches are enabled only while it is on. Turning it on may
 * start an AdbConnector server on the work handler, with the result reported back on the main
 * handler. It may instead fall back to resetPermission, which restarts the main UI and can retry
 * once when device pairing is set.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.adb.AdbConnector;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import app.util2.NetworkUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

public class FooAdbSetting extends FooInternalUI {

    FVPrefItem adbPermItem;
    FVPrefItem rootInstallItem;
    FVPrefItem clipboardItem;
    FVPrefItem adbFileItem;
    private boolean initialized = false;
    /**
     * Lets resetPermission check the master switch again only once after init.
     */
    boolean pairPending = false;


    public FooAdbSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        if (initialized)
            return;

        initialized = true;
        
        setOnClickListener(null);
        findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        adbPermItem = (FVPrefItem) findViewById(R.id.v_enable_adb_perm);
        pairPending = true;
        // The live remote state wins over the stored flag. For example, a stored true with no
        // active remote becomes false, is saved, and the dependent switches start disabled.
        boolean adbPerm = AppSettings2.getInstance().getBoolean("enable_adb_perm", false);
        boolean adbOn = FVMainUIService.getInstance().isRemoteActive();
        if (adbPerm != adbOn) {
            adbPerm = adbOn;
            AppSettings2.getInstance().setBooleanPref("enable_adb_perm", adbPerm);
        }
        // The switch is set before its listener is attached, so the initial state does not start
        // the pairing flow.
        adbPermItem.setChecked(adbPerm);
        adbPermItem.setOnCheckedChangeListener((v, isChecked) -> {
            // Without Wi-Fi the switch is unchecked by a post to the main handler rather than
            // inside this callback. The preference is not written for the rejected attempt.
            if (isChecked && !NetworkUtil.isWifiConnected()) {
                FooApp.mainHandler.post(() -> {
                    adbPermItem.setChecked(false);
                });
                ToastUtils.show(R.string.wifi_not_available, Toast.LENGTH_LONG);
                return;
            }

            AppSettings2.getInstance().setBooleanPref("enable_adb_perm", isChecked);
            if (isChecked) {
                if (FVMainUIService.getInstance().isRemoteActive()) {
                    updateEnabled(true);
                } else {
                    // When no pairing is configured, the permission is dropped through
                    // resetPermission instead of starting the server.
                    boolean needPair = AppSettings2.getInstance().getBoolean("adb_pair_device", false);
                    if (!needPair) {
                        resetPermission();
                        return;
                    }

                    FooApp.workHandler.post(() -> {
                        // The server result arrives through a callback, and it is posted to the
                        // main handler before any view is touched. false resets the permission;
                        // true enables the dependent switches.
                        AdbConnector.startShizukuServer(0, paired -> {
                            FooApp.mainHandler.post(() -> {
                                if (!(Boolean) paired) {
                                    resetPermission();
                                } else {
                                    updateEnabled(true);
                                }
                            });
                        });
                    });
                }
            } else {
                // Turning the switch off clears the service's pending requests before disabling
                // the dependent switches.
                FVMainUIService.getInstance().clearRequests();
                updateEnabled(false);
            }

        });

        adbPermItem.setOnClickListener(v -> {
            // A row click only flips the switch; saving is left to the checked-change listener.
            adbPermItem.setChecked(!adbPermItem.isChecked());
        });


        rootInstallItem = (FVPrefItem) findViewById(R.id.v_enable_root_install);
        // Install defaults to on when it was never stored; the clipboard and file switches default
        // to off.
        rootInstallItem.setChecked(AppSettings2.getInstance().getBoolean("adbInstall", true));
        rootInstallItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("adbInstall", isChecked);
            }
        });
        rootInstallItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean val = !rootInstallItem.isChecked();
                rootInstallItem.setChecked(val);
            }
        });


        clipboardItem = (FVPrefItem) findViewById(R.id.clipboard_monitor);
        clipboardItem.setChecked(AppSettings2.getInstance().getBoolean("clip_adb_monitor_enable", false));
        clipboardItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("clip_adb_monitor_enable", isChecked);
                // Besides saving, the clipboard switch passes its value to the service through
                // setRemoteSwitch.
                FVMainUIService.getInstance().setRemoteSwitch(isChecked);
            }
        });
        clipboardItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles from the stored value rather than the switch state. The two agree as
                // long as the listener saves every change.
                boolean val = !AppSettings2.getInstance().getBoolean("clip_adb_monitor_enable", false);
                clipboardItem.setChecked(val);
            }
        });

        adbFileItem = findViewById(R.id.enable_adb_file);
        adbFileItem.setTitleText(ResourceUtil.getString(R.string.action_authorize) + " Android/data");
        adbFileItem.setChecked(AppSettings2.getInstance().getBoolean("adb_file_enable", false));
        adbFileItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("adb_file_enable", isChecked);
            }
        });

        adbFileItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean val = !AppSettings2.getInstance().getBoolean("adb_file_enable", false);
                adbFileItem.setChecked(val);
            }
        });

        // The dependent switches follow the reconciled master state.
        updateEnabled(adbPerm);
    }

    /**
     * Needs init to have assigned all three items.
     */
    void updateEnabled(boolean enabled) {
        rootInstallItem.setEnabled(enabled);
        clipboardItem.setEnabled(enabled);
        adbFileItem.setEnabled(enabled);
    }

    /**
     * Unchecks the master switch, switches the service to its icon, and asks the service to exit.
     * Once the exit completes, the main UI is brought back on the main thread. If pairing is
     * configured and pairPending is still set, pairPending is cleared and the switch is checked
     * again, which gives one retry per init.
     */
    void resetPermission() {
        adbPermItem.setChecked(false);
        FVMainUIService.getInstance().switchToIcon(true);

        FVMainUIService.getInstance().requestExit(() -> {
            FooApp.mainHandler.post(() -> {
                FVMainUIService.getInstance().switchToMain(false, true, null);
                if (AppSettings2.getInstance().getBoolean("adb_pair_device", false) && pairPending) {
                    pairPending = false;
                    adbPermItem.setChecked(true);
                }
            });
        });
    }
}
