/*
 * Shows the long-screenshot options dialog: an auto-stitch checkbox, an auto-scroll interval row
 * and a prompt row that leads to the system accessibility settings. The constructor wires the
 * checkbox, looks up the list view and reserve container, then calls setupAccessibilityView, which
 * hides the list, adds the interval row to the body and inflates the permission row into the
 * container. The choices are held in fields until the confirm button calls saveSettings, which
 * writes them to AppSettings2. Cancel and outside taps dismiss without writing. The is-getters
 * read the saved preferences, not the pending fields.
 */
package com.galnono.android.galnono.screencapture;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.R;

import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.galnono.fvprocess.AccessibilityGuideContainer;
import com.galnono.android.galnono.fvprocess.FooAccessibilityService;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.widget.FVPrefItem;

import app.accessibility.PermissionUtils;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.AndroidUtils;
import app.util2.ViewDimens;

import java.util.ArrayList;
import java.util.List;

public class LongScreenshotDialog extends ChoiceDialog {
    private FVPrefItem intervalItem;
    /**
     * Choices in milliseconds, in the order the picker lists them. The picker's row index maps
     * straight back into this array, and 0 is shown as the localized default label.
     */
    private int[] intervals = new int[] {0, 200, 500, 1000, 2000, 3000, 5000};
    private CheckBox stitchCheckBox = null;

    private boolean autoScroll = false;
    private boolean autoCapture = false;
    private boolean stitchEnabled = false;
    private boolean hasStitchPref = false;
    private boolean clicked = false;
    private MultiCapturePanel capturePanel = null;
    private View accessibilityView;
    private FrameLayout accessibilityContainer;

    private int scrollInterval;

    /**
     * Turns a millisecond value into picker text: 0 gives the default-setting string and any other
     * value gets an ms suffix, so 500 becomes "500ms".
     */
    private String formatInterval(int interval) {
        String valueText;
        if (interval == 0) {
            valueText = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.setting_default);
        } else {
            valueText = interval + "ms";
        }
        return valueText;
    }


    /**
     * Builds the item once and shows it in the dialog body; later calls return early.
     */
    private void createIntervalItem() {
        if (intervalItem != null)
            return;
        String title = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.interval_time) + "("
                + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.auto_scroll) + ")";
        String desc = formatInterval(AppSettings2.getInstance().getIntPref("auto_scroll_interval", 0));
        intervalItem = new FVPrefItem(mContext, title, desc);
        intervalItem.setSwitchEnabled(false);
        intervalItem.setIcon(null);
        intervalItem.setOnClickListener(view -> {
            ChoiceDialog dlg = new ChoiceDialog(mContext, uiCreator);
            List<String> items = new ArrayList<>();
            // Stays 0 when the saved value is not in intervals, so a stored 750 highlights the
            // first row.
            int curIndex = 0;
            // The highlighted row is chosen from the saved preference, not from scrollInterval.
            int value = AppSettings2.getInstance().getIntPref("auto_scroll_interval", intervals[0]);
            for (int i = 0; i < intervals.length; i++) {
                int v = intervals[i];
                if (value == v) {
                    curIndex = i;
                }
                items.add(formatInterval(v));
            }
            // A pick only updates scrollInterval and the row text, and it reaches AppSettings2
            // when confirm runs saveSettings. For example, choosing row 3 sets scrollInterval to
            // 1000 and the description to "1000ms".
            dlg.setSingleChoiceItems(items, curIndex, (dialog, which) -> {
                scrollInterval = intervals[which];
                intervalItem.setDescText(formatInterval(intervals[which]));
                dlg.dismiss();
            });
            dlg.show();
        });
        setBodyView(intervalItem, getDefaultLayoutParams());
    }

    /**
     * The stitch value is read from the checkbox at confirm time, so the last ticked state is what
     * gets saved.
     */
    private void saveSettings() {
        AppSettings2.getInstance().setBooleanPref("auto_stitch_screen_capture", stitchCheckBox.isChecked());
        AppSettings2.getInstance().setBooleanPref("screenshot_auto_scroll", this.autoScroll);
        AppSettings2.getInstance().setBooleanPref("screenshot_auto", this.autoCapture);
        AppSettings2.getInstance().setIntPref("auto_scroll_interval", scrollInterval);
    }

    public boolean isAutoCapture() {
        return AppSettings2.getInstance().getBoolean("screenshot_auto", false);
    }

    public boolean isAutoScrollCapture() {
        return AppSettings2.getInstance().getBoolean("screenshot_auto_scroll", false);
    }

    /**
     * When the stitch key has never been written, stitching follows the auto modes, so a missing
     * stitch key with screenshot_auto true gives true. Once the key exists, its stored value wins
     * even if both auto modes are on.
     */
    public boolean isStitchEnabled() {
        if (!AppSettings2.getInstance().hasKey("auto_stitch_screen_capture")) {
            return isAutoCapture() || isAutoScrollCapture();
        }
        return AppSettings2.getInstance().getBoolean("auto_stitch_screen_capture", false);
    }

    /**
     * Needs accessibilityView and accessibilityContainer already looked up, so the constructor
     * calls it after those findViewById calls. Each call adds another permission row to the
     * container, while the interval row is guarded against repeats.
     */
    public void setupAccessibilityView() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        createIntervalItem();

        FooAccessibilityService.getInstance();
        accessibilityView.setVisibility(View.GONE);
        accessibilityContainer.setVisibility(View.VISIBLE);
        lp.leftMargin = ViewDimens.dpToPx(24);
        lp.rightMargin = ViewDimens.dpToPx(24);
        lp.bottomMargin = ViewDimens.dpToPx(8);

        // Inflated with no parent so the match-parent params passed to addView decide its size.
        View v = ThemeLayoutInflater.from(mContext)
                .inflate(com.galnono.android.galnono.fvvideoplayer.R.layout.accessibility_require_view, null);
        accessibilityContainer.addView(v, lp);
        v.setOnClickListener(v1 -> {
            PermissionUtils.showAccessibilityPrivacyDialog(mContext, new Runnable() {
                @Override
                public void run() {
                    // Close this dialog and end the capture before sending the user to system
                    // accessibility settings. capturePanel must be non-null, and so must the
                    // GalnoNoService instance.
                    dismiss();
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    AndroidUtils.startActivitySafe(mContext, intent);
                    capturePanel.dismissCapture();
                    if (GalnoNoService.getInstance().isReady()) {
                        GalnoNoService.getInstance().actionHandler.sendTwoFlags(true, true);
                    }
                    AccessibilityGuideContainer guide = (AccessibilityGuideContainer) LayoutInflater.from(mContext)
                            .inflate(com.galnono.android.galnono.fvvideoplayer.R.layout.accessibility_permission_guide, null);
                    guide.showGuide(500L);
                }
            }, null, uiCreator);
        });

        // The row's description is the permission-hint format string filled in with the localized
        // auto label.
        TextView tv = v.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.tv_setting_item_desc);
        tv.setText(ResourceUtil.getFormattedString(com.galnono.android.galnono.fvvideoplayer.R.string.perms_need_hint,
                ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.auto)));
    }

    @Override
    public void setDismissListener(DismissListener2 listener) {
        this.fvDialog.setDismissListener(listener);
    }

    public LongScreenshotDialog(Context context, TaskContext uiCreator, MultiCapturePanel capturePanel) {
        super(context, uiCreator);
        this.fvDialog.setEnableOutsideDismiss(true);
        this.recyclerView.setHasFixedSize(false);

        // The checkbox id comes from androidx.appcompat.R, the R imported at the top, while every
        // other resource is named through the fvvideoplayer R.
        stitchCheckBox = (CheckBox) dialogView.findViewById(R.id.checkbox);
        stitchCheckBox.setVisibility(View.VISIBLE);
        stitchCheckBox.setText(com.galnono.android.galnono.fvvideoplayer.R.string.auto_stitch_long_screenshot);
        stitchCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = true;
            }
        });

        // Unchecked shows the box at half opacity. The listener is registered before setChecked
        // below so the saved state can drive the opacity through it.
        stitchCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    stitchCheckBox.setAlpha(1.0f);
                } else {
                    stitchCheckBox.setAlpha(0.5f);
                }
                stitchEnabled = isChecked;
            }
        });

        hasStitchPref = AppSettings2.getInstance().hasKey("auto_stitch_screen_capture");
        // Read directly with a false default, not through isStitchEnabled, so a missing key shows
        // the box unchecked even when an auto mode is on.
        stitchEnabled = AppSettings2.getInstance().getBoolean("auto_stitch_screen_capture", false);
        stitchCheckBox.setChecked(stitchEnabled);

        setTitle(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.long_screenshot));
        setPositiveButton(com.galnono.android.galnono.fvvideoplayer.R.string.button_confirm, v -> {
            saveSettings();
            dismiss();
        });
        setNegativeButton(com.galnono.android.galnono.fvvideoplayer.R.string.button_cancel, v -> {
            dismiss();
        });

        // Both views must be found before setupAccessibilityView runs, since it switches their
        // visibility and fills the container.
        accessibilityView = dialogView.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.list_view);
        accessibilityContainer = (FrameLayout) dialogView.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.reserve_layout);

        // Stored before setup because the permission row's click handler later calls
        // capturePanel.dismissCapture.
        this.capturePanel = capturePanel;
        setupAccessibilityView();

        // Starting from the saved interval means confirming without opening the picker writes the
        // same value back.
        scrollInterval = AppSettings2.getInstance().getIntPref("auto_scroll_interval", 0);
        // Nothing in this class changes these two after this point, so saveSettings writes back
        // the values read here.
        autoScroll = isAutoScrollCapture();
        autoCapture = isAutoCapture();
    }
}
