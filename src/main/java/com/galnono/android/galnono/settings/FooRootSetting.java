/*
 * Builds the root settings panel: each switch starts from its AppSettings2 preference and, when
 * its check state changes, goes through applyToggle, which posts a RootToggleTask to
 * FooApp.workHandler to test root and apply or undo the option. Each switch wired through
 * toggleRootOption owns a one-element boolean array that it shares with every task it posts, so a
 * failed enable can tell the following disable pass not to write the preference. Most row clicks
 * only flip the switch, leaving persistence to the checked-change path. RootToggleTask reaches
 * back into this panel through the package-level static helpers, and posts its UI follow-up to
 * FooApp.mainHandler.
 */
package com.galnono.android.galnono.settings;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import app.model.FloatWindowManager;
import app.util2.PathUtils2;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;

public class FooRootSetting extends FooInternalUI {
    /**
     * Used only as the anchor whose UI creator hosts the restart dialog; it is assigned at the end
     * of initViews, so showRestartDialog relies on initViews having run.
     */
    private FVPrefItem clipboardItem;
    /**
     * Read by RootToggleTask through getNeedRestart; while false, showRestartDialog shows nothing
     * and the task starts the clipboard monitor instead of posting a restart prompt.
     */
    private boolean needRestart = false;
    private boolean initialized = false;

    public FooRootSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initViews() {
        // Guards against wiring listeners twice; every later call returns at once.
        if (initialized) {
            return;
        }
        initialized = true;
        setOnClickListener(null);
        View backBtn = findViewById(R.id.title_bar_back);
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Pattern shared by the root toggles below: the switch starts from the stored preference,
        // the checked listener hands the new state to a RootToggleTask, and the results array
        // lives in the listener so every task from this switch sees the same flag.
        final FVPrefItem rootExplorerItem = (FVPrefItem) findViewById(R.id.v_open_root_helper);
        rootExplorerItem.setChecked(AppSettings2.getInstance().getBoolean("rootExplorer", false));
        rootExplorerItem.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                final boolean[] results = new boolean[1];

                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    toggleRootOption(FooRootSetting.this, arg1, rootExplorerItem, results, "rootExplorer", R.string.setting_root_enable_root_helper);
                }
            });
        rootExplorerItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Inverts the stored preference rather than the current check mark and leaves
                // writing the preference to the checked-change path.
                boolean enable = !AppSettings2.getInstance().getBoolean("rootExplorer", false);
                rootExplorerItem.setChecked(enable);
            }
        });

        // Below Lollipop both capture preferences are forced on before the switches read them, so
        // there the capture switch starts checked.
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.LOLLIPOP) {
            AppSettings2.getInstance().setBooleanPref("rootCapture", true);
            AppSettings2.getInstance().setBooleanPref("debugRootScreenRecorder", true);
        }

        final FVPrefItem captureRootItem = (FVPrefItem) findViewById(R.id.v_enable_root_capture);
        captureRootItem.setChecked(AppSettings2.getInstance().getBoolean("rootCapture", false));
        captureRootItem.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                final boolean[] results = new boolean[1];

                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    toggleRootOption(FooRootSetting.this, arg1, captureRootItem, results, "rootCapture",
                        R.string.setting_root_enable_root_capture);
                }
            });
        captureRootItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                boolean enable = !AppSettings2.getInstance().getBoolean("rootCapture", false);
                captureRootItem.setChecked(enable);
            }
        });

        final FVPrefItem debugRootItem = (FVPrefItem) findViewById(R.id.v_enable_debug_root_record);
        // Outside debug mode the row is hidden and gets no checked listener, although the click
        // listener below is still set.
        if (!StoragePaths.debugMode) {
            debugRootItem.setVisibility(View.GONE);
        } else {
            debugRootItem.setChecked(AppSettings2.getInstance().getBoolean("debugRootScreenRecorder", false));
            debugRootItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                final boolean[] results = new boolean[1];

                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    // Uses a literal title instead of a string resource, hence the Text variant of
                    // the helper.
                    toggleRootOptionText(FooRootSetting.this, arg1, debugRootItem, results, "debugRootScreenRecorder", "Use Root for ScreenRecorder(just for debug)");
                }
            });
        }
        debugRootItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean enable = !AppSettings2.getInstance().getBoolean("debugRootScreenRecorder", false);
                debugRootItem.setChecked(enable);
            }
        });
        final FVPrefItem rootInstallItem = (FVPrefItem) findViewById(R.id.v_enable_root_install);
        rootInstallItem.setChecked(AppSettings2.getInstance().getBoolean("rootInstall", false));
        rootInstallItem.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                final boolean[] results = new boolean[1];

                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    toggleRootOption(FooRootSetting.this, arg1, rootInstallItem, results, "rootInstall",
                        R.string.setting_root_enable_root_install);
                }
            });
        rootInstallItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Unlike the other rows, this one flips the current check state rather than the
                // stored preference.
                boolean enable = !rootInstallItem.isChecked();
                rootInstallItem.setChecked(enable);
            }
        });

        final FVPrefItem recordInternalAudioItem = (FVPrefItem) findViewById(R.id.v_set_screen_record_internal_audio);

        recordInternalAudioItem.setDescText(ResourceUtil.getString(R.string.record_internal_audio_desc) + " (/system/priv-app)");

        // Internal audio can be turned on only when the app is a system app; otherwise the switch
        // is pinned off and both a click and a check change just show the explanation dialog.
        if (!PackageUtils.isCurrentAppSystem()) {
            recordInternalAudioItem.setChecked(false);
            recordInternalAudioItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showInternalAudioDialog(FooRootSetting.this);
                }
            });
            recordInternalAudioItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Undoes the user's check at once so the row never shows as on for a
                    // non-system install.
                    recordInternalAudioItem.setChecked(false);
                    showInternalAudioDialog(FooRootSetting.this);
                }
            });

        } else {
            // As a system app the option is a plain preference with no root test: the checked
            // listener writes it directly.
            recordInternalAudioItem.setChecked(AppSettings2.getInstance().getBoolean("s_record_internal_audio", false));
            recordInternalAudioItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings2.getInstance().setBooleanPref("s_record_internal_audio", isChecked);
                }
            });

            recordInternalAudioItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean enable = !AppSettings2.getInstance().getBoolean("s_record_internal_audio", false);
                    recordInternalAudioItem.setChecked(enable);
                }
            });
        }

        final FVPrefItem fvKbItem = (FVPrefItem) findViewById(R.id.v_enable_fv_keyboard);
        fvKbItem.setChecked(AppSettings2.getInstance().getBoolean("fvKeyboardEnable", false));
        fvKbItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            final boolean[] results = new boolean[1];

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                toggleRootOption(FooRootSetting.this, arg1, fvKbItem, results, "fvKeyboardEnable", R.string.paste_with_fv_keyboard);
            }
        });
        fvKbItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                boolean enable = !AppSettings2.getInstance().getBoolean("fvKeyboardEnable", false);
                fvKbItem.setChecked(enable);
            }
        });

        // The lite build hides the capture, debug recording, keyboard and internal audio rows; of
        // the rows wired here only root explorer and root install stay visible.
        if (FooApp.isFvLite) {
            captureRootItem.setVisibility(View.GONE);
            debugRootItem.setVisibility(View.GONE);
            fvKbItem.setVisibility(View.GONE);
            recordInternalAudioItem.setVisibility(View.GONE);
        }

        clipboardItem = (FVPrefItem) findViewById(R.id.clipboard_monitor);
    }

    /**
     * Package-level bridges that let RootToggleTask and RestartPromptTask reach this panel's
     * private state and dialogs.
     */
    static boolean getNeedRestart(FooRootSetting setting) {
        return setting.needRestart;
    }

    static void toggleRootOption(FooRootSetting setting, boolean enable, FVPrefItem item, boolean[] results, String key, int titleRes) {
        setting.applyToggleRes(enable, item, results, key, titleRes);
    }

    static void toggleRootOptionText(FooRootSetting setting, boolean enable, FVPrefItem item, boolean[] results, String key, String title) {
        setting.applyToggle(enable, item, results, key, title);
    }

    static void requestRestartDialog(FooRootSetting setting) {
        setting.showRestartDialog();
    }

    static void showInternalAudioDialog(FooRootSetting setting) {
        setting.showInternalAudioHint();
    }

    /**
     * Resolves the title resource into text so both helpers share applyToggle.
     */
    private void applyToggleRes(boolean enable, FVPrefItem item, boolean[] results, String key, int titleRes) {
        applyToggle(enable, item, results, key, ResourceUtil.getString(titleRes));
    }

    private void applyToggle(boolean enable, FVPrefItem item, boolean[] results, String key, String title) {
        // While an enable test runs, the row title shows the root-testing text;
        // UpdateToggleItemTask puts the given title back afterwards. Disabling keeps the title
        // because no root test runs.
        if (enable) {
            item.setTitleText(ResourceUtil.getString(R.string.root_testing));
        }

        // The task runs later on the work handler, so the switch and the stored preference can
        // disagree until it finishes.
        FooApp.workHandler.post(new RootToggleTask(this, enable, results, key, item, title));
    }

    private void showRestartDialog() {
        if (needRestart) {
            MessageDialog restartDlg = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.action_hint),
                ResourceUtil.getString(R.string.need_restart_msg), FloatWindowManager.getUICreatorOf(clipboardItem));
            restartDlg.setDefaultNegativeButton();
            restartDlg.setPositiveButton(R.string.button_confirm, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turns the clipboard monitor preference on before the process exits, so it is
                    // already enabled after the relaunch.
                    AppSettings2.getInstance().setBooleanPref("clip_monitor_enable", true);
                    // The relaunch has to be started before exiting, or nothing brings the app
                    // back. Lite restarts the launcher activity task; the full build starts
                    // GalnoNoService with show_main_ui.
                    if (FooApp.isFvLite) {
                        Intent mStartActivity = Intent.makeRestartActivityTask(FooApp.context.getPackageManager().getLaunchIntentForPackage(FooApp.context.getPackageName()).getComponent());
                        FooApp.context.startActivity(mStartActivity);
                        Runtime.getRuntime().exit(0);
                    } else {
                        Intent intent = new Intent(FooApp.context, GalnoNoService.class);
                        intent.putExtra("show_main_ui", true);
                        FooApp.context.startService(intent);
                    }
                    System.exit(0);
                }
            });
            restartDlg.show();
        }
    }

    private void showInternalAudioHint() {

        // Plain hint built on this panel's own UI creator; its confirm button only closes it and
        // changes no setting.
        MessageDialog dialog = new MessageDialog(getContext(), ResourceUtil.getString(R.string.record_internal_audio), ResourceUtil.getString(R.string.record_internal_audio_desc),
                FloatWindowManager.getUICreatorOf(this));
        dialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
