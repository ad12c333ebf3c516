/*
 * Builds the advanced settings page. setupItems runs once per instance and wires each row to an
 * AppSettings2 preference or to a system action such as uninstalling, enabling boot receivers or
 * opening the adb and root pages. Most switch rows follow one pattern: the stored value is shown
 * before the change listener is attached, the change listener writes the pref and applies its
 * effect, and a row click flips the switch so that listener runs. Rows that need a permission
 * granted over adb show a non-cancelable grant dialog. Its confirm button unchecks and may
 * re-check the switch, so the listener runs again against the current permission. Rows are hidden
 * according to API level, root, restricted mode, device admin state and installed packages.
 */
package com.galnono.android.galnono.settings;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.galnono.android.BootReceiverMainui;
import com.galnono.android.ClipboardMonitorActivity;
import com.galnono.android.FooApp;
import com.galnono.android.adb.GalnoNoAdbClient;
import com.galnono.android.FooInternalUI;
import com.galnono.android.AppSettings2;
import com.galnono.android.ShadowActivity;
import com.galnono.android.clipboard.ClipboardMonitor;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.galnono.fvprocess.BootReceiverFV;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import app.accessibility.AccessServiceManager;
import app.accessibility.PermissionUtils;
import app.accessibility.ScreenLocker;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.DeviceUtils;
import app.util2.FileLogger;
import app.util2.CrashHandler;
import app.util2.LocaleUtils;
import app.util2.NetworkUtil;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.RootShell;
import app.util2.ToastUtils;

public class FooSettingAdvanced extends FooInternalUI {
    private FVPrefItem disableGalnonoItem;
    /**
     * Set on the first setupItems call so views are bound and listeners attached only once per
     * instance.
     */
    private boolean initialized = false;
    private FVPrefItem clipboardMonitorItem;
    /**
     * Set to true whenever the READ_LOGS grant dialog is shown. Nothing in this class resets it,
     * so every later check that has log access goes through the restart dialog.
     */
    private boolean needRestart = false;
    private FVPrefItem adbWriteSecureItem;
    private FVPrefItem adbPermItem;
    private FVPrefItem wechatPicktxtItem;
    private FVPrefItem fileLogItem;
    private FVPrefItem startOnBootItem;
    public FooSettingAdvanced(Context context, AttributeSet set) {
        super(context, set);
    }

    /**
     * Must run after the layout's child views exist, because every row is looked up with
     * findViewById and cast to FVPrefItem.
     */
    public void setupItems() {
        // A repeat call returns here, which also skips re-running the clipboard pref correction
        // below.
        if(initialized)
            return;
        initialized = true;
        boolean ret;

        setOnClickListener(null);
        findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        FVPrefItem v = (FVPrefItem) findViewById(R.id.v_open_developer_mode);
        // The listener keeps this page so RootSettingTask can later inflate the root page with
        // this view's context.
        v.setOnClickListener(new DeveloperModeClickListener(this));

        ret = AppSettings2.getInstance().getBoolean("disable_galnono", false);
        disableGalnonoItem = (FVPrefItem) findViewById(R.id.v_set_disable_galnono);
        // The stored value is applied before the listener is attached, so opening the page with
        // "disable_galnono" true does not pop the confirmation dialog.
        disableGalnonoItem.setChecked(ret);
        // Only turning the switch on asks for confirmation. "disable_galnono" is written to true
        // only by the dialog's confirm button.
        disableGalnonoItem.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1) {                    
                    showDisableConfirmDialog();
                }
            }
        });
        // A row click opens the dialog directly, whatever the switch state, and does not toggle
        // the switch.
        disableGalnonoItem.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showDisableConfirmDialog();
            }
        });
        
        final FVPrefItem uninstallItem = (FVPrefItem) findViewById(R.id.v_set_uninstall_galnono);
        // The uninstall row is shown only while ScreenLocker reports device admin active.
        // Otherwise it is hidden and gets no listener.
        if (ScreenLocker.isAdminActive2()) {
            // The menu_uninstall and app_name strings are joined with one space in left-to-right
            // locales and with nothing in right-to-left ones.
            uninstallItem.setTitleText(ResourceUtil.getString(R.string.menu_uninstall) + (LocaleUtils.isRtl() ? "" : " ") + ResourceUtil.getString(R.string.app_name));
            uninstallItem.setVisibility(View.VISIBLE);
            uninstallItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The confirmation message is the row title plus "?".
                    final MessageDialog dialog = new MessageDialog(context, ResourceUtil.getString(R.string.action_hint), uninstallItem.getTitleText() + "?", FloatWindowManager.getUICreatorOf(arg0));
                    dialog.setDefaultNegativeButton();
                    dialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                            // Order matters: the main UI is requested first, device admin is
                            // removed next, and only then is the uninstall started. Android
                            // refuses to uninstall a package whose device admin is still active.
                            GalnoNoMainUI.getInstance().requestMainUi(true, false);
                            ScreenLocker.removeAdmin();
                            PackageUtils.uninstallPackage(context, FooSettingAdvanced.this.context.getPackageName());
                        }
                    });
                    dialog.show();
                }
            });
        } else
            uninstallItem.setVisibility(View.GONE);

        // This runs after the uninstall block, so restricted mode hides both rows even when admin
        // is active.
        if (FooApp.restricted) {
            disableGalnonoItem.setVisibility(View.GONE);
            uninstallItem.setVisibility(View.GONE);
        }

        // The clipboard row is set up only on API 29 and above on unrooted devices. In every other
        // case clipboardMonitorItem stays null and gets no listeners.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q && !RootShell.isRooted(false)) {
            clipboardMonitorItem =  (FVPrefItem) findViewById(R.id.clipboard_monitor);
            clipboardMonitorItem.setVisibility(View.VISIBLE);
            boolean canAccess = ClipboardMonitor.canReadLogs();
            String desc = null;
            // desc stays null while logs can be read, and that null makes the check below hide the
            // description line.
            if (!canAccess) {
                desc = ResourceUtil.getString(R.string.action_enable)
                        + ResourceUtil.getString(R.string.colon) + ResourceUtil.getString(R.string.enable_custom_task_log) + "(READ_LOGS)";
            }

            boolean enable = AppSettings2.getInstance().getBoolean("clip_monitor_enable", false);
            // If the pref says enabled but log access has since been lost, the pref is rewritten
            // to false so the stored value and the switch agree.
            if (enable && !canAccess) {
                AppSettings2.getInstance().setBooleanPref("clip_monitor_enable", false);
                enable = false;
            }

            if (AndroidUtils.isEmpty(desc))
                clipboardMonitorItem.setDescTextVisibility(View.GONE);
            else {
                clipboardMonitorItem.setDescText(desc);
            }
            // Set before the listener is attached, so the initial state triggers no monitor start
            // or dialog.
            clipboardMonitorItem.setChecked(enable);

            clipboardMonitorItem.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The handler has two paths. With log access it starts or stops the monitor
                    // and stores the pref. Without access it shows the adb grant instructions.
                    boolean enable = ClipboardMonitor.canReadLogs();
                    if (enable) {
                        if (isChecked) {
                            // needRestart means the grant dialog was shown earlier on this page. A
                            // check then opens the restart dialog, and the return skips the
                            // monitor start and the pref write below.
                            if (needRestart) {
                                final MessageDialog dialog = new MessageDialog(FooApp.context,
                                        ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.need_restart_msg),
                                        FloatWindowManager.getUICreatorOf(clipboardMonitorItem));
                                dialog.setNegativeButton(R.string.button_cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AppSettings2.getInstance().setBooleanPref("clip_monitor_enable", false);
                                        dialog.dismiss();
                                        // Unchecking re-enters this listener with false. With
                                        // access, that path launches the stop request and stores
                                        // false again.
                                        clipboardMonitorItem.setChecked(false);
                                    }
                                });
                                dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AppSettings2.getInstance().setBooleanPref("clip_monitor_enable", true);
                                        if (FooApp.restricted) {
                                            // In restricted mode the launcher activity is
                                            // relaunched in a fresh task. Otherwise GalnoNoService
                                            // is started with "show_main_ui" before the process
                                            // exits.
                                            Intent restartIntent = Intent.makeRestartActivityTask(FooApp.context.getPackageManager().getLaunchIntentForPackage(FooApp.context.getPackageName()).getComponent());
                                            FooApp.context.startActivity(restartIntent);
                                            Runtime.getRuntime().exit(0);
                                        } else {
                                            Intent intent = new Intent(FooApp.context, GalnoNoService.class);
                                            intent.putExtra("show_main_ui", true);
                                            FooApp.context.startService(intent);
                                        }
                                        System.exit(0);
                                    }
                                });
                                dialog.show();
                                return;
                            } else if(AppSettings2.getInstance().getBoolean("clip_adb_monitor_enable", false) && GalnoNoAdbClient.isConnected()) {
                                ToastUtils.show(ResourceUtil.getString(R.string.clipboard_monitor_started_in_adb), Toast.LENGTH_LONG);
                                clipboardMonitorItem.setChecked(false);
                                return;
                            }
                            // Each direction launches ClipboardMonitorActivity through
                            // ShadowActivity in a new task and passes its own
                            // "start_activity_request" value.
                            Intent intent = new Intent(FooApp.context, ClipboardMonitorActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("start_activity_request", 30);
                            ShadowActivity.startShadowActivity(intent, false);

                        } else {
                            Intent intent = new Intent(FooApp.context, ClipboardMonitorActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("start_activity_request", 31);
                            ShadowActivity.startShadowActivity(intent, false);
                        }
                        // Reached by both the check and uncheck paths with access. The pref is
                        // stored only after the activity has been launched.
                        AppSettings2.getInstance().setBooleanPref("clip_monitor_enable", isChecked);
                        return;
                    }

                    if (isChecked) {
                        // Set on every check made without access. Once access appears, the next
                        // check routes to the restart dialog instead of starting the monitor
                        // directly.
                        needRestart = true;
                        boolean hasReadLogsPermission = ClipboardMonitor.hasReadLogsPermission();
                        String message = "";
                        // The adb grant command is added only when the READ_LOGS permission is
                        // missing. On API 30 and above, an extra note is appended when
                        // DeviceUtils.isMiui() is false. If the permission is held but logs still
                        // cannot be read, the message stays empty.
                        if (!hasReadLogsPermission) {
                            message += ResourceUtil.getString(R.string.ocr_allow_permission);
                            message += "\nadb -d shell pm grant " + FooApp.context.getPackageName() + " android.permission.READ_LOGS";
                            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R) {
                                if (!DeviceUtils.isMiui())
                                    message += "\n" + ResourceUtil.getString(R.string.grant_permission_error_msg);
                            }
                        }

                        final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.permission),
                                 message, FloatWindowManager.getUICreatorOf(clipboardMonitorItem));
                        // The dialog is not cancelable, so its confirm button is the only way out,
                        // and that button settles the switch state.
                        dialog.setCancelable(false);
                        dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Worked trace: if access was granted meanwhile, setChecked(false)
                                // runs the stop path and stores false. setChecked(true) then meets
                                // needRestart, which is now true, and opens the restart dialog.
                                // Without access, only the false path runs and the pref stays
                                // false.
                                clipboardMonitorItem.setChecked(false);
                                if (ClipboardMonitor.canReadLogs()) {
                                    clipboardMonitorItem.setChecked(true);
                                }

                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else {
                        AppSettings2.getInstance().setBooleanPref("clip_monitor_enable", isChecked);
                    }
                }
            });

            clipboardMonitorItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The next state is derived from the stored pref, not from the switch, so the
                    // click result follows what was last saved.
                    boolean enable = !AppSettings2.getInstance().getBoolean("clip_monitor_enable", false);
                    clipboardMonitorItem.setChecked(enable);
                }
            });
        }

        adbWriteSecureItem =  (FVPrefItem) findViewById(R.id.adb_write_secure_setting);
        adbWriteSecureItem.setVisibility(View.VISIBLE);
        // The description asking for WRITE_SECURE_SETTINGS is shown only while that permission is
        // missing. With the permission, the description line is hidden.
        boolean hasWriteSecure = PermissionUtils.hasWriteSecureSettings();
        if (!hasWriteSecure) {
            String desc = ResourceUtil.getString(R.string.action_enable)
                    + ResourceUtil.getString(R.string.colon) + ResourceUtil.getString(R.string.permission_name_write_setting) + "(WRITE_SECURE_SETTINGS)";
            adbWriteSecureItem.setDescText(desc);
        } else
            adbWriteSecureItem.setDescTextVisibility(View.GONE);

        // The title is two strings joined by the comma string.
        String title = ResourceUtil.getString(R.string.prevent_accessibility_be_killed);
        title += ResourceUtil.getString(R.string.comma) + ResourceUtil.getString(R.string.switch_inputmethod);
        adbWriteSecureItem.setTitleText(title);

        adbWriteSecureItem.setChecked(AppSettings2.getInstance().getBoolean("write_secure_setting_enable", false));
        adbWriteSecureItem.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With the permission, a check first calls
                // AccessServiceManager.refreshAccess(true). In either direction the new value is
                // then stored and the dialog is skipped.
                if (PermissionUtils.hasWriteSecureSettings()) {
                    if (isChecked) {
                        AccessServiceManager.refreshAccess(true);
                    }

                    AppSettings2.getInstance().setBooleanPref("write_secure_setting_enable", isChecked);
                    return;
                }

                // Without the permission, a check leaves the pref untouched and only shows the adb
                // grant command. An uncheck stores false.
                if (isChecked) {
                    String message = ResourceUtil.getString(R.string.ocr_allow_permission);
                    message += "\nadb -d shell pm grant " + FooApp.context.getPackageName() + " android.permission.WRITE_SECURE_SETTINGS";

                    final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.permission),
                            message, FloatWindowManager.getUICreatorOf(adbWriteSecureItem));
                    dialog.setCancelable(false);
                    dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Unchecking stores false. If the permission now exists, re-checking
                            // re-enters the listener's permission path, which refreshes access and
                            // stores true.
                            adbWriteSecureItem.setChecked(false);
                            if (PermissionUtils.hasWriteSecureSettings()) {
                                adbWriteSecureItem.setChecked(true);
                            }

                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    AppSettings2.getInstance().setBooleanPref("write_secure_setting_enable", isChecked);
                }
            }
        });

        adbWriteSecureItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the clipboard row, the next state comes from the stored pref rather than
                // from the switch.
                boolean enable = !AppSettings2.getInstance().getBoolean("write_secure_setting_enable", false);
                adbWriteSecureItem.setChecked(enable);
            }
        });

        final FVPrefItem item = (FVPrefItem) findViewById(R.id.v_use_system_share_menu);
        boolean useSysMenu = AppSettings2.getInstance().getBoolean("use_system_share_menu", false);
        item.setChecked(useSysMenu);
        // Only the pref is written. No permission or side effect is involved.
        item.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("use_system_share_menu", isChecked);
            }
        });
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean c = !AppSettings2.getInstance().getBoolean("use_system_share_menu", false);
                item.setChecked(c);
            }
        });

        adbPermItem = (FVPrefItem) findViewById(R.id.v_enable_adb_perm);
        // Shown only on API 30+ and only when the package name is exactly
        // "com.galnono.android.galnono".
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R && "com.galnono.android.galnono".equals(FooApp.context.getPackageName())) {
            // One click decides between opening the adb settings page and showing a toast that
            // explains what is missing.
            adbPermItem.setOnClickListener(view -> {
                    // Wi-Fi state is read only when the remote link is inactive. Otherwise both
                    // flags stay false, but the remote link alone opens the page.
                    boolean advanceWifiDebug = FVMainUIService.getInstance().isRemoteActive();
                    boolean wifiConnected = false;
                    boolean wifiConnectable = false;
                    // Wifi state only matters when adb is not yet available
                    if (!advanceWifiDebug) {
                        wifiConnected = NetworkUtil.isWifiConnected();
                        wifiConnectable = NetworkUtil.isAdbWifiEnabled();
                    }

                    if (advanceWifiDebug || (wifiConnected && wifiConnectable)) {
                        FloatWindow win = FloatWindowManager.getWindowOf(view);
                        // A new FooAdbSetting is inflated on every click and must be initialised
                        // before it is attached under the clicked view's window.
                        FooAdbSetting setting = (FooAdbSetting) ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_adb, null);
                        setting.init();

                        win.attachInternalUI(setting, view);
                    } else {
                        // At least one Wi-Fi flag is false here, so msg is never null when shown.
                        // Example: connected Wi-Fi with adb-over-Wi-Fi off shows only
                        // wifi_debug_not_available. With both off, wifi_not_available and
                        // wifi_debug_not_available appear on two lines.
                        String msg = null;
                        if (!wifiConnected) {
                            msg = ResourceUtil.getString(R.string.wifi_not_available);
                        }

                        if (!wifiConnectable) {
                            if (msg == null)
                                msg = ResourceUtil.getString(R.string.wifi_debug_not_available);
                            else
                                msg = msg + "\n" + ResourceUtil.getString(R.string.wifi_debug_not_available);
                        }
                        ToastUtils.show(msg, Toast.LENGTH_LONG);
                    }
            });
        } else {
            adbPermItem.setVisibility(View.GONE);
        }

        wechatPicktxtItem = (FVPrefItem) findViewById(R.id.v_enable_wechat_picktxt);
        // This row exists only when AppCache reports that package installed. Otherwise it is
        // hidden and gets no listeners.
        if (AppCache.hasPackage("com.tencent.mm")) {
            // The permission is read again here rather than reusing the earlier value.
            hasWriteSecure = PermissionUtils.hasWriteSecureSettings();
            if (!hasWriteSecure) {
                String desc = ResourceUtil.getString(R.string.action_enable)
                        + ResourceUtil.getString(R.string.colon) + ResourceUtil.getString(R.string.permission_name_write_setting) + "(WRITE_SECURE_SETTINGS)";
                wechatPicktxtItem.setDescText(desc);
            }

            // The row shows as checked only when the permission is held and the stored option is
            // on, so a stored true without the permission shows as unchecked.
            ret = hasWriteSecure && AppSettings2.getInstance().isWechatImprovePickTxt();
            wechatPicktxtItem.setChecked(ret);
            wechatPicktxtItem.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // With the permission, the pref is stored. Unchecking also calls
                    // removeSelect2Speak on the main UI service instance.
                    if (PermissionUtils.hasWriteSecureSettings()) {
                        AppSettings2.getInstance().setBooleanPref("wechat_improve_picktxt", isChecked);
                        if (!isChecked) {
                            AccessServiceManager.removeSelect2Speak(FVMainUIService.getInstance());
                        }
                        return;
                    }

                    // Same grant dialog and uncheck/re-check cycle as the WRITE_SECURE_SETTINGS
                    // row. An uncheck without the permission stores false.
                    if (isChecked) {
                        String message = ResourceUtil.getString(R.string.ocr_allow_permission);
                        message += "\nadb -d shell pm grant " + FooApp.context.getPackageName() + " android.permission.WRITE_SECURE_SETTINGS";

                        final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.permission),
                                message, FloatWindowManager.getUICreatorOf(adbWriteSecureItem));
                        dialog.setCancelable(false);
                        dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                wechatPicktxtItem.setChecked(false);
                                if (PermissionUtils.hasWriteSecureSettings()) {
                                    wechatPicktxtItem.setChecked(true);
                                }

                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else {
                        AppSettings2.getInstance().setBooleanPref("wechat_improve_picktxt", false);
                    }
                }
            });

            wechatPicktxtItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the clipboard and write-secure rows, this row toggles from the
                    // switch's own state, not from the stored pref.
                    boolean enable = !wechatPicktxtItem.isChecked();
                    wechatPicktxtItem.setChecked(enable);
                }
            });
        } else {
            wechatPicktxtItem.setVisibility(View.GONE);
        }

        fileLogItem = (FVPrefItem) findViewById(R.id.v_enable_file_log);
        // Read before the listener is attached, so opening the page changes no logger or crash
        // handler state.
        fileLogItem.setChecked(AppSettings2.getInstance().getBoolean("file_log_enable", false));
        fileLogItem.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("file_log_enable", isChecked);
                // The static FileLogger flag is updated together with the pref, so logging changes
                // take effect without a restart.
                FileLogger.enabled = isChecked;
                if (isChecked) {
                    CrashHandler.getInstance().init(FooApp.context);
                    ToastUtils.show("Crash log will be saved to /sdcard/fvlog.txt", Toast.LENGTH_LONG);
                } else {
                    // Unchecking still initialises the crash handler, then turns off saving to
                    // file, so a handler exists with file output off.
                    CrashHandler crashHandler = CrashHandler.getInstance();
                    crashHandler.init(FooApp.context);
                    crashHandler.setSaveToFile(false);
                    ToastUtils.show(R.string.action_close, Toast.LENGTH_LONG);
                }
            }
        });

        fileLogItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileLogItem.setChecked(!fileLogItem.isChecked());
            }
        });

        startOnBootItem = (FVPrefItem) findViewById(R.id.v_enable_start_on_boot);
        // The initial state comes from isStartOnBoot(), while the listener writes the
        // "start_on_boot_enabled" key.
        startOnBootItem.setChecked(AppSettings2.getInstance().isStartOnBoot());
        startOnBootItem.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("start_on_boot_enabled", isChecked);
                // Both boot receivers are enabled or disabled together with the pref, so the two
                // processes follow one setting.
                AndroidUtils.setComponentEnabledFor(BootReceiverMainui.class, isChecked);
                AndroidUtils.setComponentEnabledFor(BootReceiverFV.class, isChecked);

                // Turning on without lock permission switches the main UI to icon mode and shows
                // the floating-permission reminder. Turning off while lock permission is held
                // calls refreshAccess(false). The other two combinations only store the pref and
                // toggle the receivers.
                if (isChecked && !AccessServiceManager.hasLockPermission(FooApp.context)) {
                    FVMainUIService.getInstance().switchToIconMode(true, true);
                    PermissionUtils.requestFloatPermissionReminder(FooApp.context, ResourceUtil.getString(R.string.mode_auto_start));
                } else if (!isChecked && AccessServiceManager.hasLockPermission(FooApp.context))
                    AccessServiceManager.refreshAccess(false);
            }
        });

        startOnBootItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startOnBootItem.setChecked(!startOnBootItem.isChecked());
            }
        });

    }

    /**
     * Confirm stores "disable_galnono" true and unlocks the main UI. Cancel unchecks the switch,
     * which re-enters the listener with false and shows nothing.
     */
    private void showDisableConfirmDialog() {
        // The dialog is created through the UI creator of this page's own window.
        final MessageDialog dialog = new MessageDialog(context,
                ResourceUtil.getString(R.string.action_hint),
                ResourceUtil.getString(R.string.msg_alert_disable_icon),
                FloatWindowManager.getUICreatorOf(this));
        dialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // The pref is written before shutdown is requested, and only from this confirm
                // button.
                AppSettings2.getInstance().setBooleanPref("disable_galnono", true);
                FVMainUIService.getInstance().shutdown(false);
            }
        });
        dialog.setNegativeButton(R.string.button_cancel, new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                disableGalnonoItem.setChecked(false);
            }
        });
        dialog.show();
    }

}
