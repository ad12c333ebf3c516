/*
 * Builds and runs the text settings page, whose one entry opens the text-watermark sub-page inside
 * the same floating window.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.theme.ThemeLayoutInflater;

import app.model.FloatWindow;
import app.model.FloatWindowManager;

public class FooSettingText extends AccessibilityWarningView {

    public FooSettingText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void initViews() {
        setOnClickListener(null);
        View back = findViewById(R.id.title_bar_back);
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The window is looked up from the tapped view, so the sub-page opens in whichever
        // floating window holds this page.
        findViewById(R.id.v_text_watermark).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showWatermarkSettings(FloatWindowManager.getWindowOf(v), v);
            }
        });
    }

    /**
     * A new watermark page is inflated on each call, and initViews runs before it is attached to
     * the window, anchored at the tapped view.
     */
    public void showWatermarkSettings(FloatWindow window, View anchor) {
        FooSettingTextWatermark settingTheme = (FooSettingTextWatermark) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_text_watermark, null);
        settingTheme.initViews();
        window.attachInternalUI(settingTheme, anchor);
    }

}
