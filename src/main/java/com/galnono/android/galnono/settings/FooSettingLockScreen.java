/*
 * Builds a settings panel for lock-screen behaviour: a toggle for showing the window while locked,
 * a row for features to disable on the lock screen, and a row for lock-screen apps. `initViews`
 * wires the rows once. The show-on-lock toggle stores `shownonlockscreen` and broadcasts
 * `REFRESH_WINDOW_TYPE` with the new value. The two list rows open nested panels inside the same
 * float window, but first call `FooApp.WebWidgetHelper.tryEnable(true)` and show an unlock view
 * instead when it returns true. The app row depends on the inherited `granted` flag: `refresh`
 * dims it while permission is missing, and its click requests permission instead of opening the
 * list.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;

public class FooSettingLockScreen extends AccessibilityWarningView {

    private FVPrefItem securityEnableItem;
    private FVPrefItem showOnLockScreenItem;
    private FVPrefItem disableFeatureItem;
    private FVPrefItem lockScreenAppItem;

    /**
     * Set on the first `initViews` call, so repeated calls do not attach listeners again.
     */
    private boolean initialized = false;

    public FooSettingLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Opens the lock-screen app editor, anchored to the tapped row, in the window that hosts this
     * panel.
     */
    private void setLockScreenApp(View anchorView) {
        // A true result stops here and shows the unlock view, so the editor opens only when
        // `tryEnable` returns false.
        if (FooApp.WebWidgetHelper.tryEnable(true)) {
            AndroidUtils.showUnlockView(context);
            return;
        }

        // `initViews` must run before attaching, because the editor builds its list and adapter
        // there and does nothing until then.
        FooSettingLockScreenApps controlView = (FooSettingLockScreenApps) ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_lockscreen_apps, null);
        controlView.initViews();
        FloatWindowManager.getWindowOf(this).attachInternalUI(controlView, anchorView);
    }

    private void showDisableFeatureList(View anchorView) {
        if (FooApp.WebWidgetHelper.tryEnable(true)) {
            AndroidUtils.showUnlockView(context);
            return;
        }
        // This panel is prepared with `init()`, not `initViews()`. It is attached to the same
        // window as the app editor.
        FooDisableFeaturesOnLockScreenUI controlView = (FooDisableFeaturesOnLockScreenUI) ThemeLayoutInflater.from(context).inflate(R.layout.foo_disable_feature_list, null);
        controlView.init();
        FloatWindowManager.getWindowOf(this).attachInternalUI(controlView, anchorView);
    }

    @Override
    public void refresh() {
        super.refresh();
        // `lockScreenAppItem` is null until `initViews` assigns it, so a `refresh` before that
        // runs only the base logic.
        if (lockScreenAppItem != null) {
            // Full opacity when permission is granted, 0.4 otherwise, so the row looks disabled
            // but stays clickable.
            lockScreenAppItem.setAlpha(granted ? 1f : 0.4f);
        }
    }

    public void initViews() {
        if (initialized) {
            return;
        }
        initialized = true;
        setOnClickListener(null);
        findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.v_security_enable).setVisibility(View.GONE);
        securityEnableItem = (FVPrefItem) findViewById(R.id.v_security_enable);
        securityEnableItem.setChecked(false);
        securityEnableItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        showOnLockScreenItem = (FVPrefItem) findViewById(R.id.v_set_show_when_lock);
        // Defaults to true, so the window shows on the lock screen until the user turns it off.
        showOnLockScreenItem.setChecked(AppSettings2.getInstance().getBoolean("shownonlockscreen", true));
        showOnLockScreenItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("shownonlockscreen", isChecked);
                // The broadcast carries the new state as an extra under the same key that was just
                // stored.
                Intent intent = new BroadcastIntent("com.galnono.android.intent.REFRESH_WINDOW_TYPE");
                intent.putExtra("shownonlockscreen", isChecked);
                context.sendBroadcast(intent);
            }
        });

        showOnLockScreenItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored value with the same default of true, so the first tap with
                // nothing stored turns the option off.
                boolean newV = !AppSettings2.getInstance().getBoolean("shownonlockscreen", true);
                showOnLockScreenItem.setChecked(newV);
            }
        });

        disableFeatureItem = (FVPrefItem) findViewById(R.id.v_set_disable_feature_on_lock);
        disableFeatureItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisableFeatureList(v);
            }
        });

        lockScreenAppItem = (FVPrefItem) findViewById(R.id.v_set_lock_screen_app);
        lockScreenAppItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // `granted` is read at click time, so a permission granted after the views were
                // built takes effect without rebuilding them.
                if (granted) {
                    setLockScreenApp(v);
                } else {
                    requestPermission();
                }
            }
        });

        // Runs last, so the alpha rule in the override applies to the now-assigned
        // `lockScreenAppItem`.
        refresh();
    }

}
