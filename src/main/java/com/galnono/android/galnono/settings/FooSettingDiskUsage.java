/*
 * Builds a disk-usage settings panel with one switch that decides whether Android/data is ignored,
 * stored under du_ignore_android_data and on by default. initViews binds it once, guarded by the
 * initialized flag, and the back arrow dismisses the panel.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooInternalUI;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import app.util2.ResourceUtil;

public class FooSettingDiskUsage extends FooInternalUI {
    private FVPrefItem ignoreDataItem;

    public FooSettingDiskUsage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean initialized = false;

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

        ignoreDataItem = findViewById(R.id.v_ignore_android_data);
        ignoreDataItem.setTitleText(ResourceUtil.getString(R.string.action_ignore) + " Android/data");
        ignoreDataItem.setChecked(AppSettings2.getInstance().getBoolean("du_ignore_android_data", true));
        // Only the switch's own change listener saves the value; unlike the other settings rows,
        // no click handler is attached to the row.
        ignoreDataItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton checkButton, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("du_ignore_android_data", isChecked);
            }
        });
    }

}
