/*
 * Builds and runs the appearance settings page: theme choice, background, button-text labels and
 * blur. initViews wires the rows once. The theme and background rows open sub-pages in the same
 * floating window, and the background row updates its label when that sub-page closes. The
 * button-text switch saves the setting and then walks the main view and every floating window's
 * content to redraw affected views. In simple mode the background row is hidden and the
 * button-text row gets no listeners, and below Jelly Bean MR1 the blur row is hidden.
 */
package com.galnono.android.galnono.settings;

import app.util2.AndroidVersion;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import com.galnono.android.fooclasses.IconTextFilterListener;
import com.galnono.android.widget.FVPrefItem;

import java.util.List;

import app.theme.ThemeLayoutInflater;
import app.theme.ThemeManager;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;

import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.WindowContent;

public class FooSettingTheme extends AccessibilityWarningView {
    /**
     * A field so the background page's dismiss listener can update its description later.
     */
    FVPrefItem themeBgItem;

    public FooSettingTheme(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static void invalidateTree(FooSettingTheme foSettingTheme, View view) {
        foSettingTheme.invalidateRecursive(view);
    }

    /**
     * Only views implementing IconTextFilterListener are invalidated, but every ViewGroup is
     * descended into, so such views nested in plain containers are still reached.
     */
    private void invalidateRecursive(View view) {
        if (view instanceof IconTextFilterListener)
            view.invalidate();
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0, n = vg.getChildCount(); i < n; ++i) {
                invalidateRecursive(vg.getChildAt(i));
            }
        }
    }

    /**
     * Inflates the theme list, initialises it, attaches it to the given window anchored at the
     * view, and returns it to the caller.
     */
    public static FooSettingThemeList createThemeList(FloatWindow windowContent, View anchor) {
        FooSettingThemeList settingTheme = (FooSettingThemeList) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_theme_list, null);
        settingTheme.init();
        windowContent.attachInternalUI(settingTheme, anchor);
        return settingTheme;
    }

    private boolean initialized = false;

    public void initViews() {
        if (initialized) {
            return;
        }
        initialized = true;

        setOnClickListener(null);
        View back = findViewById(R.id.title_bar_back);
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        final FVPrefItem themeItem = (FVPrefItem)findViewById(R.id.v_theme);
        // The current theme name is read once here, and nothing on this page rewrites it after the
        // list closes.
        themeItem.setDescText(ThemeManager.getInstance().getCurrentTheme().getName());
        themeItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                createThemeList(FloatWindowManager.getWindowOf(v), v);
            }
        });

        themeBgItem = (FVPrefItem)findViewById(R.id.v_theme_bg);
        if (FooApp.simpleMode) {
            themeBgItem.setVisibility(GONE);
        } else {
            themeBgItem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    FooSettingThemeBg bg = (FooSettingThemeBg) ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_theme_bg,
                            null);
                    bg.initViews();
                    FloatWindowManager.getWindowOf(v).attachInternalUI(bg, v);
                    // On close, theme_bg is read again: 0 shows the default label, and any other
                    // value, such as 1, shows the customize label.
                    bg.addDismissListener(new DismissListener2() {
                        @Override
                        public void onDismiss() {
                            int value = AppSettings2.getInstance().getIntPref("theme_bg", 0);
                            themeBgItem.setDescText(ResourceUtil.getString(value == 0 ? R.string.setting_default : R.string.customize));
                        }
                    });
                }
            });
            // Same mapping as the dismiss listener, applied once at setup.
            themeBgItem.setDescText(ResourceUtil.getString(AppSettings2.getInstance().getIntPref("theme_bg", 0) == 0 ? R.string.setting_default : R.string.customize));

            final FVPrefItem showButtonTextItem = (FVPrefItem) findViewById(R.id.v_show_button_text);
            showButtonTextItem.setChecked(AppSettings2.getInstance().isShowButtonText());

            showButtonTextItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings2.getInstance().setShowButtonText(isChecked);
                    // After the setting is saved, views are redrawn in the main view first and
                    // then in each floating window's content, newest window first. Windows whose
                    // content or view is null are skipped.
                    invalidateTree(FooSettingTheme.this, FVMainUIService.getInstance().mainView);
                    List<FloatWindow> windowList = FooApp.floatWindowManager.getWindows();
                    for (int i = windowList.size() - 1; i >= 0; i--) {
                        FloatWindow window = windowList.get(i);
                        WindowContent windowUI = ((FooFloatWndUI)window).getContentView();
                        View view = windowUI == null ? null : windowUI.getView();
                        if (view != null)
                            invalidateTree(FooSettingTheme.this, view);
                    }
                    // The main UI service is also told that show_button_text changed.
                    if (FVMainUIService.getInstance() != null)
                        FVMainUIService.getInstance().openSetting("show_button_text", null);
                }
            });
            showButtonTextItem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A row click flips the stored preference, and setChecked fires the listener
                    // above, which saves it and redraws.
                    showButtonTextItem.setChecked(!AppSettings2.getInstance().isShowButtonText());
                }
            });
        }

        final FVPrefItem blurItem = (FVPrefItem) findViewById(R.id.v_blur_enable);
        // Blur is offered only from Jelly Bean MR1 up and defaults to off; on older versions the
        // row is hidden and no listeners are attached.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            blurItem.setChecked(AppSettings2.getInstance().getBoolean("blur_enable", false));
            blurItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings2.getInstance().setBooleanPref("blur_enable", isChecked);
                }
            });
            blurItem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // As with button text, the click derives the new state from the stored flag,
                    // and the checked listener persists it.
                    blurItem.setChecked(!AppSettings2.getInstance().getBoolean("blur_enable", false));
                }
            });
        } else {
            blurItem.setVisibility(GONE);
        }
    }

}
