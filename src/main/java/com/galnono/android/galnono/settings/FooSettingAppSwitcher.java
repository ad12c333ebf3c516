/*
 * Builds the app-switcher settings panel and wires each item in initViews, which runs its setup
 * only once. The items open a custom-gesture editor, toggle the select-first-app preference,
 * choose the number of switcher circles, and open the freeform settings panel. Sub-panels are
 * inflated on demand and attached to the same float window as the clicked item, and a circle-count
 * change is also forwarded to FVMainUIService.openSetting.
 */
package com.galnono.android.galnono.settings;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import app.config.GestureConfig;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.gesture.FooSettingCustomGuesture;
import com.galnono.android.widget.FVPrefItem;

import java.util.ArrayList;
import java.util.List;

public class FooSettingAppSwitcher extends FooInternalUI {
    private boolean initialized = false;
    /**
     * Not read or written in the shown code.
     */
    private boolean ready = false;

    public FooSettingAppSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        FVPrefItem customGesture = (FVPrefItem) findViewById(R.id.v_setting_custom_gesture);
        customGesture.setTitleText(
                ResourceUtil.getString(R.string.customize) + StoragePaths.separator + ResourceUtil.getString(R.string.custom_gesture));
        customGesture.setOnClickListener(v -> {
            // A new gesture editor is inflated on every click rather than reused.
            FooSettingCustomGuesture customGuesture = (FooSettingCustomGuesture) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.gesture_custom_setting, null);
            // The gesture type is set before attaching so the editor is configured when it is
            // shown.
            customGuesture.gestureType = 2;
            FloatWindow floatWindow = FloatWindowManager.getWindowOf(v);
            floatWindow.attachInternalUI(customGuesture, v);
        });

        FVPrefItem selectFirstItem = (FVPrefItem) findViewById(R.id.v_app_switcher_select_first_app);
        selectFirstItem.setChecked(
                AppSettings2.getInstance().getBoolean("select_first_app", true));
        selectFirstItem.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppSettings2.getInstance().setBooleanPref("select_first_app", isChecked);
        });
        // Clicking the row flips the switch, which goes through the change listener above to
        // persist the value.
        selectFirstItem.setOnClickListener(v -> {
            boolean isCheck = !selectFirstItem.isChecked();
            selectFirstItem.setChecked(isCheck);
        });
        // The option only applies while the gesture is still bound to the app switcher
        GestureConfig.GestureItem gestureItem = GestureConfig.findItem(8);
        // A missing gesture item counts as still bound, so the option stays enabled by default.
        if (gestureItem == null || gestureItem.action == 8) {
            selectFirstItem.setEnabled(true);
        } else {
            selectFirstItem.setEnabled(false);
        }

        FVPrefItem circleItem = (FVPrefItem) findViewById(R.id.v_app_switcher_more);
        circleItem.setDescText(
                AppSettings2.getInstance().getIntPref("appSwitcherCircles", 2)
                        + " " + ResourceUtil.getString(R.string.circle));
        circleItem.setOnClickListener(v -> {
            ChoiceDialog dlg = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(FooSettingAppSwitcher.this));
            List<String> list = new ArrayList<>();
            int originCircle = AppSettings2.getInstance().getIntPref("appSwitcherCircles", 2);
            list.add("1 " + ResourceUtil.getString(R.string.circle));
            list.add("2 " + ResourceUtil.getString(R.string.circle));
            list.add("3 " + ResourceUtil.getString(R.string.circle));
            list.add("4 " + ResourceUtil.getString(R.string.circle));
            // Stored counts 1 to 4 map to list indexes 0 to 3; the default of 2 circles preselects
            // index 1, and picking index 2 stores 3.
            dlg.setSingleChoiceItems(list, originCircle - 1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reselecting the current count leaves the dialog open and writes nothing.
                    if (which == originCircle - 1) {
                        return;
                    }
                    AppSettings2.getInstance().setIntPref("appSwitcherCircles", which + 1);
                    circleItem.setDescText((which + 1) + " " + ResourceUtil.getString(R.string.circle));
                    dlg.dismiss();
                    // Notifies the main UI service of the changed key; a null second argument is
                    // passed.
                    FVMainUIService.getInstance().openSetting("appSwitcherCircles", null);
                }
            });
            dlg.show();
        });

        FVPrefItem appFreeformItem = (FVPrefItem) findViewById(R.id.v_app_freeform);
        // The freeform entry is shown only on Android 7.0 (API 24) and later.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N) {
            appFreeformItem.setVisibility(VISIBLE);
        } else {
            appFreeformItem.setVisibility(GONE);
        }
        appFreeformItem.setOnClickListener(v -> {
            FooSettingAppFreeform settingUI = (FooSettingAppFreeform) ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_app_freefrom, null);
            // initViews must run before attaching, since the freeform panel wires its views there.
            settingUI.initViews();
            FloatWindow w = FloatWindowManager.getWindowOf(v);
            w.attachInternalUI(settingUI, v);
        });
    }
}
