/*
 * Builds the image watermark settings panel. Six switches choose where a watermark applies:
 * preview, search, share, save, GIF and edit. Three more rows set the watermark icon, set its
 * text, or use the current app instead of both. Each switch loads its state from WatermarkHelper
 * and saves through its checked-change listener; its row click only computes the flipped value and
 * calls setChecked. Icon and text are read and written with index 0. The icon goes through a
 * choice dialog that can pass on to a picture picker. The current-app option needs a permission
 * check before each change and disables the icon and text rows while on. Lite builds hide the GIF
 * and edit switches.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import java.util.ArrayList;
import java.util.List;

import app.accessibility.AccessServiceManager;
import app.accessibility.PermissionUtils;
import app.dialogs.PictureViewPage;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.util2.FileTypes;
import app.util2.ResourceUtil;
import app.util2.WatermarkHelper;
import file.filter.FileFilter;
import image.IconItem;

public class FooSettingImageWatermark extends AccessibilityWarningView {

    /**
     * Switch rows, one for each place a watermark can apply. Each row pairs a checked-change
     * listener that stores the value with a click listener that flips it.
     */
    private FVPrefItem showOnPreviewPref;
    private FVPrefItem showOnSearchPref;
    private FVPrefItem showOnSharePref;
    private FVPrefItem showOnSavePref;
    private FVPrefItem showOnGifPref;
    private FVPrefItem showOnEditPref;
    /**
     * Icon, text and current-app rows; the current-app switch disables the other two while
     * checked.
     */
    private FVPrefItem watermarkIconPref;
    private FVPrefItem watermarkTextPref;
    private FVPrefItem watermarkCurrentAppPref;

    public FooSettingImageWatermark(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set on the first init call so later calls return before any listener is attached a second
     * time.
     */
    private boolean initialized = false;

    public void init() {
        if (this.initialized)
            return;
        this.initialized = true;

        this.setOnClickListener(null);
        findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        showOnPreviewPref = (FVPrefItem) findViewById(R.id.show_on_preview);
        // v is reused below to carry each switch's stored starting state.
        boolean v = WatermarkHelper.isImagePreviewEnabled();
        showOnPreviewPref.setChecked(v);
        showOnPreviewPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WatermarkHelper.setImagePreviewEnabled(isChecked);
            }
        });
        // A row click reads the stored value, inverts it and calls setChecked; this handler does
        // not store anything itself.
        showOnPreviewPref.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = !WatermarkHelper.isImagePreviewEnabled();
                showOnPreviewPref.setChecked(isChecked);
            }
        });

        showOnSearchPref = (FVPrefItem) findViewById(R.id.show_on_search);
        v = WatermarkHelper.isImageSearchEnabled();
        showOnSearchPref.setChecked(v);
        showOnSearchPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WatermarkHelper.setImageSearchEnabled(isChecked);
            }
        });
        showOnSearchPref.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = !WatermarkHelper.isImageSearchEnabled();
                showOnSearchPref.setChecked(isChecked);
            }
        });

        showOnSharePref = (FVPrefItem) findViewById(R.id.show_on_share);
        v = WatermarkHelper.isImageShareEnabled();
        showOnSharePref.setChecked(v);
        showOnSharePref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WatermarkHelper.setImageShareEnabled(isChecked);
            }
        });
        showOnSharePref.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = !WatermarkHelper.isImageShareEnabled();
                showOnSharePref.setChecked(isChecked);
            }
        });
        showOnSavePref = (FVPrefItem) findViewById(R.id.show_on_save);
        v = WatermarkHelper.isImageSaveEnabled();
        showOnSavePref.setChecked(v);
        showOnSavePref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WatermarkHelper.setImageSaveEnabled(isChecked);
            }
        });
        showOnSavePref.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = !WatermarkHelper.isImageSaveEnabled();
                showOnSavePref.setChecked(isChecked);
            }
        });
        showOnGifPref = (FVPrefItem) findViewById(R.id.show_on_gif);
        v = WatermarkHelper.isImageGifEnabled();
        showOnGifPref.setChecked(v);
        showOnGifPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WatermarkHelper.setImageGifEnabled(isChecked);
            }
        });
        showOnGifPref.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = !WatermarkHelper.isImageGifEnabled();
                showOnGifPref.setChecked(isChecked);
            }
        });
        showOnEditPref = (FVPrefItem) findViewById(R.id.show_on_edit);
        v = WatermarkHelper.isImageEditEnabled();
        showOnEditPref.setChecked(v);
        showOnEditPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WatermarkHelper.setImageEditEnabled(isChecked);
            }
        });
        showOnEditPref.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = !WatermarkHelper.isImageEditEnabled();
                showOnEditPref.setChecked(isChecked);
            }
        });

        watermarkIconPref = findViewById(R.id.watermark_icon);
        // Loads the icon currently selected for index 0 and shows its image. The description is
        // cleared, so the row shows only the icon.
        IconItem selectedIcon = WatermarkHelper.getInstance().getSelectedIcon(0);
        watermarkIconPref.setIcon(WatermarkHelper.getInstance().loadIcon(selectedIcon, 0));
        watermarkIconPref.setDescText("");
        watermarkIconPref.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showWatermarkIconChooser();
            }
        });

        watermarkTextPref = findViewById(R.id.watermark_txt);
        watermarkTextPref.setDescText(WatermarkHelper.getInstance().getText(0));
        watermarkTextPref.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text dialog filled with the current watermark text, with galnoNo as both hint
                // and check value. Confirm stores the entered text at index 0 and shows it on the
                // row.
                final EditTextDialog editDlg = new EditTextDialog(context, ResourceUtil.getString(R.string.txt), FloatWindowManager.getUICreatorOf(FooSettingImageWatermark.this));
                editDlg.getEditText().setText(WatermarkHelper.getInstance().getText(0));
                editDlg.getEditText().setHint("galnoNo");
                editDlg.setCheckValue("galnoNo");
                editDlg.setDefaultNegativeButton();
                editDlg.setPositiveButton(R.string.button_confirm, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editDlg.dismiss();
                        WatermarkHelper.getInstance().setWatermarkText(0, editDlg.getText());
                        watermarkTextPref.setDescText(editDlg.getText());
                    }
                });
                editDlg.show();
            }
        });

        watermarkCurrentAppPref = findViewById(R.id.watermark_current_app);
        // Starting state comes from the watermark_current_app flag, default false. When it is
        // true, the text and icon rows start disabled and the switch is checked; otherwise both
        // are enabled and the switch is unchecked.
        if (AppSettings2.getInstance().getBoolean("watermark_current_app", false)) {
            watermarkTextPref.setEnabled(false);
            watermarkIconPref.setEnabled(false);
            watermarkCurrentAppPref.setChecked(true);
        } else {
            watermarkTextPref.setEnabled(true);
            watermarkIconPref.setEnabled(true);
            watermarkCurrentAppPref.setChecked(false);
        }
        watermarkCurrentAppPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Returns before saving when ensureAppIconNameSet fails, so the stored flag and
                // the enabled state of the text and icon rows are left unchanged.
                if (!ensureAppIconNameSet()) return;
                AppSettings2.getInstance().setBooleanPref("watermark_current_app", isChecked);
                if (isChecked) {
                    watermarkTextPref.setEnabled(false);
                    watermarkIconPref.setEnabled(false);
                } else {
                    watermarkTextPref.setEnabled(true);
                    watermarkIconPref.setEnabled(true);
                }
            }
        });

        watermarkCurrentAppPref.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the permission first, so no setChecked call happens without it. Otherwise
                // it flips the stored flag and hands the new value to setChecked.
                if (!ensureAppIconNameSet()) return;
                boolean isChecked = !AppSettings2.getInstance().getBoolean("watermark_current_app", false);
                watermarkCurrentAppPref.setChecked(isChecked);
            }
        });

        // Only hides the two rows; their listeners were attached above and stay in place.
        if (FooApp.isFvLite) {
            showOnGifPref.setVisibility(View.GONE);
            showOnEditPref.setVisibility(View.GONE);
        }

    }

    /**
     * Returns true only when AccessServiceManager reports lock permission. Otherwise it shows a
     * reminder with this setting's string, switches the main UI service to icon mode if the
     * service is ready, and returns false so the caller stops.
     */
    private boolean ensureAppIconNameSet() {
        if (!AccessServiceManager.hasLockPermission(FooApp.context)) {
            PermissionUtils.requestFloatPermissionReminder(FooApp.context,
                    ResourceUtil.getString(R.string.setting_watermarek_current_app_icon_name));

            if (FVMainUIService.getInstance().isReady()) {
                FVMainUIService.getInstance().switchToIconMode(true,  true);
            }
            return false;
        }
        return true;
    }

    /**
     * Opens a picture picker that leaves out GIF files; confirming saves the single chosen image
     * as the icon for index 0.
     */
    private void showWatermarkPicker() {
        PictureViewPage picturePicker = new PictureViewPage(this.context, FloatWindowManager.getUICreatorOf(this));
        picturePicker.setTitle(ResourceUtil.getString(R.string.choose_picture));

        picturePicker.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new OnClickListener() {
            @Override
            public void onClick(View v) {
                List<FileItem2> selectList = picturePicker.getItemList(true);
                // A null list, or any count other than one, returns early and leaves the picker
                // open.
                if (selectList == null || selectList.size() != 1)
                    return;

                try {
                    WatermarkHelper.getInstance().saveTextIcon(selectList.get(0).getIdentifier(), 0);
                    // Stores the picked file's identifier first, then sets icon type 5, then shows
                    // the resulting bitmap on the row.
                    WatermarkHelper.getInstance().setIconType(0, 5);
                    watermarkIconPref.setIcon(WatermarkHelper.getInstance().getIconBitmap(0));
                } catch (Exception e) {
                    // A failure while saving is printed, and the picker is still dismissed below.
                    e.printStackTrace();

                }
                picturePicker.dismiss();
            }
        });

        picturePicker.setFilter(new FileFilter() {
            @Override
            public boolean accept(ExtraItem f) {
                // Every listed item is cast to FileItem2, so the picker must list only that type.
                FileItem2 fi = (FileItem2) f;
                //ignore gif
                if (FileTypes.isGifFile(fi.getTitle2())) {
                    return false;
                }

                return true;
            }
        });

        picturePicker.show();
    }

    /**
     * Lists every icon item by label with its iconRes, and preselects the current one. A pick
     * either opens the picture picker or stores the item's id as the icon type.
     */
    private void showWatermarkIconChooser() {

        ChoiceDialog dlg = new ChoiceDialog(this.context, FloatWindowManager.getUICreatorOf(this));

        IconItem selectedItem = WatermarkHelper.getInstance().getSelectedIcon(0);
        List<IconItem> iconItems = WatermarkHelper.getInstance().getIconItems();
        // Matching relies on IconItem equality. A selected icon that is not in the list gives
        // -1.
        int selectIndex = iconItems.indexOf(selectedItem);
        List<String> iconTitles = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (IconItem icon : iconItems) {
            iconTitles.add(icon.label);
            // iconRes values are passed as the dialog's colors list, in the same order as the
            // titles.
            colors.add(icon.iconRes);
        }
        dlg.setChoiceItems(iconTitles, colors, selectIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dlg.dismiss();
                IconItem iconItem = iconItems.get(which);
                // type 5: custom icon picked from a picture
                if (iconItem.id == 5) {
                    showWatermarkPicker();
                    return;
                }
                // Any other id is stored directly as the icon type for index 0, and the row's
                // image is reloaded from that item.
                WatermarkHelper.getInstance().setIconType(0, iconItem.id);
                watermarkIconPref.setIcon(WatermarkHelper.getInstance().loadIcon(iconItem, 0));
            }
        });
        dlg.show();
    }
}
