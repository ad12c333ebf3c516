/*
 * Builds the freeform-window settings panel: a master switch, a long-press action choice, a
 * long-press trigger time and an on-screen editor for the default freeform bounds. initViews wires
 * every item once, and each change is written through FreeFormUtils or AppSettings2 and then fed
 * into refreshEnabledStates, which greys out the dependent items while freeform is off. When the
 * bounds editor is open, the back path in isBackHandled saves its rectangle, hides it and restores
 * the touchable state that was recorded when the editor was opened. Outside taps and the rotation
 * button route through that same path, so bounds are saved whichever way the editor closes.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import callback.SeekBarListener;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.dialog.SeekBarDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import java.util.ArrayList;
import java.util.List;

import app.accessibility.PermissionUtils;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.util2.AndroidUtils;
import app.util2.DeviceUtils;
import app.util2.DisplayUtil;
import app.util2.FreeFormUtils;
import app.util2.ResourceUtil;

public class FooSettingAppFreeform extends FooInternalUI {
    private FVPrefItem freeformSwitch;
    private FVPrefItem longPressActionItem;
    private LocationSetView locationSetView;
    private FVPrefItem longPressTimeItem;
    private FVPrefItem locationSetItem;
    /**
     * Guards initViews so listeners and initial values are applied only on the first call.
     */
    private boolean initialized = false;
    /**
     * Records whether the web widget was already touchable before the bounds editor forced it on,
     * so closing the editor can switch it back off only in the case where this panel turned it on.
     */
    boolean locationServiceWasOn = true;

    public FooSettingAppFreeform(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isBackHandled() {
        // Only consumes back while the bounds editor is showing; otherwise the base class decides.
        if (locationSetView != null && locationSetView.getVisibility() == View.VISIBLE) {
            // Bounds are saved per orientation: the first argument is true in landscape, so
            // portrait and landscape keep separate rectangles.
            FreeFormUtils.saveFreeFormBounds(!DisplayUtil.isPortrait(), locationSetView.getRect());
            locationSetView.setVisibility(INVISIBLE);
            findViewById(R.id.iv_rotation).setVisibility(INVISIBLE);
            FloatWindow w = FloatWindowManager.getWindowOf(this);
            // A docked window keeps its content; an undocked one has it cleared when the editor
            // closes.
            if (!w.isDocked())
                w.clearContent();
            if (!locationServiceWasOn) {
                AndroidUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        FooApp.WebWidgetHelper.setTouchable(false);
                    }
                });
            }
            // Dropping the reference makes the next back press fall through to the base class
            // until the editor is opened again.
            locationSetView = null;
            return true;
        }
        return super.isBackHandled();
    }

    public void initViews() {
        if (initialized)
            return;
        initialized = true;
        setOnClickListener(null);
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        freeformSwitch = (FVPrefItem) findViewById(R.id.free_form);
        // The hint about granting the permission shows only when the app lacks
        // WRITE_SECURE_SETTINGS and the device reports no freeform support; if either is present
        // the hint is removed.
        if (!PermissionUtils.hasWriteSecureSettings() && !FreeFormUtils.isFreeformSupported(FooApp.context)) {
            freeformSwitch.setDescText(ResourceUtil.getString(R.string.ocr_allow_permission));
        } else {
            freeformSwitch.setDescTextVisibility(GONE);
        }
        freeformSwitch.setChecked(FreeFormUtils.isFreeFormEnabled());
        freeformSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean newValue) {
                // Three cases: native support toggles the stored flag directly; with
                // WRITE_SECURE_SETTINGS, turning on also writes the two system Global settings
                // first; with neither, turning on shows the adb grant instructions instead of
                // storing anything.
                if (FreeFormUtils.isFreeformSupported(FooApp.context)) {
                    FreeFormUtils.setFreeFormEnabled(newValue);
                } else if (PermissionUtils.hasWriteSecureSettings()) {
                    if (newValue) {
                        Settings.Global.putInt(getContext().getContentResolver(), "enable_freeform_support", 1);
                        Settings.Global.putInt(getContext().getContentResolver(), "force_resizable_activities", 1);
                    }
                    FreeFormUtils.setFreeFormEnabled(newValue);
                } else if (newValue) {
                    // Without the permission, tell the user how to grant it via adb
                    String content =
                            ResourceUtil.getString(R.string.support_freeform_window) + "\nadb -d shell pm grant "
                                    + FooApp.context.getPackageName() + " android.permission.WRITE_SECURE_SETTINGS";
                    final MessageDialog dlg = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.permission),
                            content, FloatWindowManager.getUICreatorOf(freeformSwitch));
                    dlg.setCancelable(false);
                    dlg.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Resets the switch, then turns it back on only if the permission was
                            // granted while the dialog was open, so the stored state follows the
                            // permission.
                            freeformSwitch.setChecked(false);
                            if (PermissionUtils.hasWriteSecureSettings())
                                freeformSwitch.setChecked(true);
                            dlg.dismiss();
                        }
                    });
                    dlg.show();
                } else {
                    FreeFormUtils.setFreeFormEnabled(newValue);
                }
                refreshEnabledStates();
            }
        });
        freeformSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles from the stored setting rather than from the switch's current look, so a
                // click always moves the switch to the opposite of what is saved.
                boolean isChecked = !FreeFormUtils.isFreeFormEnabled();
                freeformSwitch.setChecked(isChecked);
            }
        });

        // Index order matters: the stored long-press action is used directly as the index into
        // these labels, with 0 meaning no action.
        final List<String> actions = new ArrayList<String>();
        actions.add(ResourceUtil.getString(R.string.action_none));
        actions.add(ResourceUtil.getString(R.string.freeform));
        actions.add(ResourceUtil.getString(R.string.menu_fullscreen));

        longPressActionItem = (FVPrefItem) findViewById(R.id.v_longpress_launch_action_enable);
        longPressActionItem.setDescText(actions.get(FreeFormUtils.getLongPressAction()));
        longPressActionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ChoiceDialog choiceDialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(FooSettingAppFreeform.this));
                final int currentAction = FreeFormUtils.getLongPressAction();
                choiceDialog.setSingleChoiceItems(actions, currentAction, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking the already-selected entry leaves the dialog open and changes
                        // nothing.
                        if (which == currentAction)
                            return;
                        FreeFormUtils.setLongPressAction(which);
                        longPressActionItem.setDescText("" + actions.get(which));
                        refreshEnabledStates();
                        choiceDialog.dismiss();
                    }
                });
                choiceDialog.show();
            }
        });

        longPressTimeItem = (FVPrefItem) findViewById(R.id.v_long_press_trigger_time);
        longPressTimeItem
                .setTitleText(ResourceUtil.getString(R.string.action_long_press) + StoragePaths.separator + ResourceUtil
                        .getString(R.string.time));
        // Provisional state; refreshEnabledStates at the end of initViews also requires freeform
        // to be enabled.
        longPressTimeItem.setEnabled(FreeFormUtils.getLongPressAction() != 0);
        // Defaults to 2500 ms when no value has been stored; the same key and default are read
        // again in showTriggerTimeDialog.
        long longPressTime = AppSettings2.getInstance().getLongPref("free_form_lp_trigger_time", 2500L);
        longPressTimeItem.setDescText(longPressTime + "" + "(" + ResourceUtil
                .getString(R.string.time_unit_milliseconds) + ")");
        longPressTimeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTriggerTimeDialog();
            }
        });

        locationSetItem = (FVPrefItem) findViewById(R.id.v_location_set);
        locationSetItem.setDescText(ResourceUtil.getString(R.string.action_set) + StoragePaths.separator + ResourceUtil.getString
                (R.string.setting_set_icon_pos));
        locationSetItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Assume touchable first, then note whether it had to be forced on so
                // isBackHandled can undo it.
                locationServiceWasOn = true;
                if (!FooApp.WebWidgetHelper.isTouchable()) {
                    locationServiceWasOn = false;
                    FooApp.WebWidgetHelper.setTouchable(true);
                }
                locationSetView = (LocationSetView) findViewById(R.id.v_location_set_view);
                locationSetView.setOutsideClickCallback(new Runnable() {
                    @Override
                    public void run() {
                        isBackHandled();
                    }
                });
                // Starts the editor from the saved bounds; the saved rectangle is only replaced
                // when the editor closes through isBackHandled.
                locationSetView.setRect(FreeFormUtils.getFreeFormBounds());

                locationSetView.setVisibility(VISIBLE);
                findViewById(R.id.iv_rotation).setVisibility(VISIBLE);
                findViewById(R.id.iv_rotation).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves and closes the editor first so the current rectangle is stored
                        // under the orientation it was drawn in.
                        isBackHandled();
                        // Requests one gravity value when this panel is taller than wide and the
                        // other when it is wider, to turn the window to the other orientation.
                        FloatWindowManager.getWindowOf(v).setWindowGravity(getHeight() > getWidth()
                                ? 2 : 1);

                        // Reopens the bounds editor after a second, giving the window time to
                        // change orientation so the editor loads the rectangle stored for the new
                        // one.
                        FooApp.mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                locationSetItem.performClick();
                            }
                        }, 1000);
                    }
                });
            }
        });
        // The bounds editor is hidden on MIUI and Huawei devices; its enabled state is still
        // refreshed but it stays invisible.
        if (DeviceUtils.isMiui() || DeviceUtils.isHuawei()) {
            locationSetItem.setVisibility(GONE);
        }
        refreshEnabledStates();
    }

    /**
     * Maps the seek bar to milliseconds as 200 + progress × 100, so progress 0 to 38 covers 200 to
     * 4000 ms; the default 2500 ms opens at progress (2500 − 200) / 100 = 23.
     */
    private void showTriggerTimeDialog() {
        long longPressTime = AppSettings2.getInstance().getLongPref("free_form_lp_trigger_time", 2500L);
        final SeekBarDialog seekBarDialog =
                new SeekBarDialog(context, longPressTimeItem.getTitleText(), FloatWindowManager.getUICreatorOf(this));
        // progress steps are 100 ms, starting at 200 ms
        seekBarDialog.setMax2(38);
        seekBarDialog.setProgress((int) ((longPressTime - 200) / 100));
        seekBarDialog.setShownString("" + longPressTime);
        seekBarDialog.setProgressListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress) {
                // Only updates the preview text; nothing is stored until confirm.
                seekBarDialog.setShownString("" + (long) (progress * 100 + 200));
            }
        });
        seekBarDialog.setNegativeButton(R.string.button_cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBarDialog.dismiss();
            }
        });
        seekBarDialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: progress 10 stores 200 + 10 × 100 = 1200 ms.
                long value = 200 + seekBarDialog.getProgress() * 100;
                AppSettings2.getInstance().setLongPref("free_form_lp_trigger_time", value);
                longPressTimeItem.setDescText(value + "" + "(" + ResourceUtil.getString(R.string
                        .time_unit_milliseconds) + ")");
                seekBarDialog.dismiss();
            }
        });
        seekBarDialog.show();
    }

    /**
     * Called after every change that affects dependencies: the trigger time is only meaningful
     * when freeform is on and a long-press action other than none (index 0) is selected.
     */
    private void refreshEnabledStates() {
        final boolean enable = FreeFormUtils.isFreeFormEnabled();
        locationSetItem.setEnabled(enable);
        longPressActionItem.setEnabled(enable);
        longPressTimeItem.setEnabled(enable && FreeFormUtils.getLongPressAction() != 0);
    }

}
