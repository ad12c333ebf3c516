/*
 * Builds the floating-window settings panel: two transparency sliders, one for ordinary floating
 * windows and one for the video window, a border switch, a hidden recents switch, and a
 * restore-default action for the main window's saved position and size. Each slider row opens a
 * SeekBarDialog that previews the chosen percentage live on the window hosting this panel. The
 * dialog stores the value on confirm and writes the original back on cancel. In both cases
 * FVMainUIService, if running, is asked to reapply window alpha. initViews binds everything once
 * and must run before the rows respond.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import callback.SeekBarListener;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.dialog.SeekBarDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import app.util2.ResourceUtil;
import app.model.FloatWindow;
import app.model.FloatWindowManager;

/**
 * Relies on context, dismiss and refresh from its superclass AccessibilityWarningView.
 */
public class FooSettingFloatWindow extends AccessibilityWarningView {

    private FVPrefItem alphaItem;
    private FVPrefItem videoAlphaItem;
    private FVPrefItem recentsItem;
    private FVPrefItem borderItem;

    public FooSettingFloatWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean initialized = false;

    /**
     * The stored value is a transparency percentage, default 20. The alpha is derived as (100 - v)
     * / 100, so 20 gives 0.8, and the slider limit of 95 gives 0.05.
     */
    private void showWindowAlphaDialog() {
        final int alpha = AppSettings2.getInstance().getIntPref("float_window_alpha", 20);

        final SeekBarDialog dialog = new SeekBarDialog(context, ResourceUtil.getString( R.string.setting_set_icon_alpha),FooApp.uiCreator);
        dialog.setMax2(95);
        dialog.setProgress(alpha);
        dialog.setShownString(alpha + "%");
        // The window that contains this panel is the preview target; when none is found it is null
        // and every preview step is skipped.
        FloatWindow wnd = FloatWindowManager.getWindowOf(this);

        // Each slider move updates the percentage label and the preview alpha, but nothing is
        // stored until a button is pressed.
        dialog.setProgressListener(new SeekBarListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int v) {
                dialog.setShownString(v + "%");
                if (wnd != null) {
                    wnd.setWindowAlpha((100 - v) / 100f);
                }
            }
        });
        // Cancel writes back the value read when the dialog opened, restores the row text and asks
        // the running service, if any, to reapply window alpha.
        dialog.setNegativeButton(R.string.button_cancel, new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppSettings2.getInstance().setIntPref("float_window_alpha", alpha);
                alphaItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, alpha + "%"));
                if (FVMainUIService.getInstance() != null)
                    FVMainUIService.getInstance().updateWindowAlpha();
            }
        });
        dialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Reads the final slider position, stores it and shows it in the row, so 35 is
                // shown as 35%.
                int progress = dialog.getProgress();
                AppSettings2.getInstance().setIntPref("float_window_alpha", progress);
                alphaItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, progress + "%"));
                if (FVMainUIService.getInstance() != null)
                    FVMainUIService.getInstance().updateWindowAlpha();
            }
        });

        // Applies the stored value to the preview window before showing, so the preview starts
        // from the saved transparency.
        if (wnd != null)
            wnd.setWindowAlpha((100 - alpha) / 100f);
        dialog.show();
    }

    /**
     * Same flow as the window dialog but for video_window_alpha, default 0 with a slider limit of
     * 70, so the preview alpha runs from 1.0 down to 0.3. The preview still targets the window
     * hosting this panel.
     */
    private void showVideoAlphaDialog() {
        final int alpha = AppSettings2.getInstance().getIntPref("video_window_alpha", 0);

        final SeekBarDialog dialog = new SeekBarDialog(context, ResourceUtil.getString( R.string.setting_set_icon_alpha), FooApp.uiCreator);
        dialog.setMax2(70);
        dialog.setProgress(alpha);
        dialog.setShownString(alpha + "%");

        FloatWindow wnd = FloatWindowManager.getWindowOf(this);

        dialog.setProgressListener(new SeekBarListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int v) {
                dialog.setShownString(v + "%");
                if (wnd != null) {
                    wnd.setWindowAlpha((100 - v) / 100f);
                }
            }
        });
        dialog.setNegativeButton(R.string.button_cancel, new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppSettings2.getInstance().setIntPref("video_window_alpha", alpha);
                videoAlphaItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, alpha + "%"));
                if (FVMainUIService.getInstance() != null)
                    FVMainUIService.getInstance().updateWindowAlpha();
            }
        });
        dialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                int progress = dialog.getProgress();
                AppSettings2.getInstance().setIntPref("video_window_alpha", progress);
                videoAlphaItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, progress + "%"));
                if (FVMainUIService.getInstance() != null)
                    FVMainUIService.getInstance().updateWindowAlpha();
            }
        });

        if (wnd != null)
            wnd.setWindowAlpha((100 - alpha) / 100f);
        dialog.show();
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    /**
     * Shared click listener; only the title bar back id dismisses the panel, and any other id is
     * ignored.
     */
    OnClickListener closeListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_bar_back:
                    dismiss();
                    break;
            }
        }

    };

    /**
     * Runs once; each row's title and current-value text come from the stored preferences read
     * here.
     */
    public void initViews() {
        if (initialized)
            return;

        initialized = true;

        setOnClickListener(null);

        findViewById(R.id.title_bar_back).setOnClickListener(closeListener);

        alphaItem = findViewById(R.id.v_alpha);
        alphaItem.setTitleText(ResourceUtil.getString( R.string.setting_set_icon_alpha) + " (" + ResourceUtil.getString( R.string.unselected) + ")");
        int alpha = AppSettings2.getInstance().getIntPref("float_window_alpha", 20);
        // The row text shows the stored percentage through the setting_current format string.
        alphaItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, alpha + "%"));
        alphaItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showWindowAlphaDialog();
            }
        });


        videoAlphaItem = findViewById(R.id.v_video_alpha);
        videoAlphaItem.setTitleText(ResourceUtil.getString( R.string.video_plugin_name) + StoragePaths.separator + ResourceUtil.getString( R.string.setting_set_icon_alpha));
        // Reuses the same local for the video value, default 0.
        alpha = AppSettings2.getInstance().getIntPref("video_window_alpha", 0);
        videoAlphaItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, alpha + "%"));
        videoAlphaItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showVideoAlphaDialog();
            }
        });

        borderItem = findViewById(R.id.v_show_border);
        borderItem.setTitleText(ResourceUtil.getString( R.string.show_border) + " (" + ResourceUtil.getString( R.string.unselected) + ")");
        // The border switch defaults to off. Tapping the row sets the switch to the negation of
        // the stored value, and the change listener saves it.
        borderItem.setChecked(AppSettings2.getInstance().getBoolean("float_window_show_border", false));
        borderItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton checkButton, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("float_window_show_border", isChecked);
            }
        });

        borderItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean showAuto = !AppSettings2.getInstance().getBoolean("float_window_show_border", false);
                borderItem.setChecked(showAuto);
            }
        });

        recentsItem = findViewById(R.id.v_recents);
        // The recents row is always hidden, yet its switch and listeners are still bound to
        // window_in_recents_2.
        recentsItem.setVisibility(GONE);

        recentsItem.setChecked(AppSettings2.getInstance().getBoolean("window_in_recents_2", false));
        recentsItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton checkButton, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("window_in_recents_2", isChecked);
            }
        });

        recentsItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean showAuto = !AppSettings2.getInstance().getBoolean("window_in_recents_2", false);
                recentsItem.setChecked(showAuto);
            }
        });

        findViewById(R.id.v_restore_default).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Restoring defaults asks for confirmation; the cancel button comes from
                // setDefaultNegativeButton.
                final MessageDialog dialog = new MessageDialog(context, ResourceUtil.getString( R.string.action_hint),
                        ResourceUtil.getString( R.string.setting_restore_default)+ "?", FloatWindowManager.getUICreatorOf(FooSettingFloatWindow.this));
                dialog.setDefaultNegativeButton();
                dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // drop the saved main window positions and sizes for both orientations
                        AppSettings2.getInstance().removeKey("land_mainui_x");
                        AppSettings2.getInstance().removeKey("land_mainui_y");
                        AppSettings2.getInstance().removeKey("land_mainui_w");
                        AppSettings2.getInstance().removeKey("land_mainui_h");
                        AppSettings2.getInstance().removeKey("port_mainui_x");
                        AppSettings2.getInstance().removeKey("port_mainui_y");
                        AppSettings2.getInstance().removeKey("port_mainui_w");
                        AppSettings2.getInstance().removeKey("port_mainui_h");
                        // The window rect is reapplied at once only when the service instance
                        // exists and reports ready; otherwise the keys are just removed.
                        if (FVMainUIService.getInstance() != null && FVMainUIService.getInstance().isReady()) {
                            FVMainUIService.getInstance().applyWindowRect(true);
                        }
                    }
                });
                dialog.show();
            }
        });
    }

}
