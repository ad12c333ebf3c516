/*
 * Settings dialog for an image edit: a watermark on/off switch, the watermark icon and text, and
 * an output resolution with its estimated file size. Watermark choices are written straight to
 * WatermarkHelper for slot 0 as the user makes them. The chosen resolution and scale stay in this
 * dialog's fields for the caller to read. Anonymous listeners reach the dialog's private state
 * through the static package-level helpers.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import java.util.ArrayList;
import java.util.List;

import file.filter.FileFilter;

import app.dialogs.PictureViewPage;

import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util2.ResourceUtil;
import app.util2.AndroidUtils;
import app.util2.WatermarkHelper;

import app.item.ExtraItem;
import app.item.FileItem2;

import app.model.TaskContext;

import app.theme.ThemeLayoutInflater;

import image.IconItem;

public class WatermarkSettingDialog extends StandardDialog {

    private TaskContext parentWindow;
    private Context context;
    private FVPrefItem watermarkSwitch;
    /**
     * Loaded from WatermarkHelper in initViews and kept in step with the switch.
     */
    private boolean watermarkEnabled = true;
    private ImageView iconView;
    private TextView txtView;
    private View iconTitle;
    private View txtTitle;
    private View iconLayout;
    /**
     * Set true by every watermark edit: the switch, the icon or the text.
     */
    private boolean changed = false;
    private int width;
    private int height;
    private TextView resolutionView;
    /**
     * Holds dialog.isScaled() from the last confirmed resolution choice.
     */
    private boolean lockRatio = false;
    private TextView fileSizeView;
    /**
     * Estimated output size in bytes, as last reported by the resolution dialog.
     */
    private long selectedSize;
    private String path;
    /**
     * Scale factor from the last confirmed resolution choice; passed back to the resolution dialog
     * so it reopens at that scale.
     */
    private float scale = 1.0f;
    /**
     * Start at the original size and change only when the resolution dialog is confirmed.
     */
    private int newWidth;
    private int newHeight;

    public float getScale() {
        return scale;
    }

    public WatermarkSettingDialog(Context context, TaskContext w, int width, int height, String path) {
        super(context, ResourceUtil.getString(R.string.menu_setting), w);
        this.context = context;
        this.parentWindow = w;
        // A non-positive width or height makes the dialog read the real size from the image file.
        if (width <= 0 || height <= 0) {
            int[] size = ImageUtils.getImageSize(path);
            this.width = size[0];
            this.height = size[1];
        } else {
            this.width = width;
            this.height = height;
        }
        this.path = path;

        View body = ThemeLayoutInflater.from(context).inflate(R.layout.image_edit_setting_dialog, null);
        View resolutionLayout = body.findViewById(R.id.resolution_layout);
        resolutionLayout.setOnClickListener(v -> showResolutionDialog());
        resolutionView = body.findViewById(R.id.current_resolution);
        resolutionView.setText(this.width + "×" + this.height);
        newWidth = this.width;
        newHeight = this.height;
        initViews(body);
        setBodyView(body);
        fileSizeView = body.findViewById(R.id.file_size);
        // Starts by showing the source file's size on disk; the resolution dialog's listener
        // replaces it with an estimate.
        fileSizeView.setText(FileUtils.formatSize(FileItem2.create(path).getSize()));
    }

    /**
     * Lists every icon item WatermarkHelper offers, with the current one preselected. Picking one
     * stores its type, shows its bitmap and marks the dialog changed.
     */
    private void showIconChooser() {
        ChoiceDialog dialog = new ChoiceDialog(mContext, parentWindow);
        IconItem currentItem = WatermarkHelper.getInstance().getSelectedIcon(0);
        List<IconItem> items = WatermarkHelper.getInstance().getIconItems();
        // indexOf gives -1 when the current icon is not in the list.
        int defaultChoice = items.indexOf(currentItem);
        List<String> labels = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        for (IconItem item : items) {
            labels.add(item.label);
            icons.add(item.iconRes);
        }

        dialog.setChoiceItems(labels, icons, defaultChoice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.dismiss();
                IconItem item = items.get(which);
                // type 5 is an icon taken from a picture the user picks
                if (item.id == 5) {
                    pickPictureFromDialog(WatermarkSettingDialog.this);
                } else {
                    WatermarkHelper.getInstance().setIconType(0, items.get(which).id);
                    getIconView(WatermarkSettingDialog.this).setImageBitmap(WatermarkHelper.getInstance().loadIcon(item, 0));
                    setChanged(WatermarkSettingDialog.this, true);
                }
            }
        });
        dialog.show();
    }

    /**
     * These static accessors let anonymous listener classes read and change the dialog's private
     * fields.
     */
    static TaskContext getParentWindow(WatermarkSettingDialog dlg) {
        return dlg.parentWindow;
    }

    static ImageView getIconView(WatermarkSettingDialog dlg) {
        return dlg.iconView;
    }

    static TextView getTxtView(WatermarkSettingDialog dlg) {
        return dlg.txtView;
    }

    static void setWatermarkEnabled(WatermarkSettingDialog dlg, boolean b) {
        dlg.watermarkEnabled = b;
    }

    static void setChanged(WatermarkSettingDialog dlg, boolean b) {
        dlg.changed = b;
    }

    static void pickPictureFromDialog(WatermarkSettingDialog dlg) {
        dlg.pickPicture();
    }

    static void refreshWatermark(WatermarkSettingDialog dlg) {
        dlg.updateWatermarkViews();
    }

    /**
     * When disabled, the text, its title and the icon row drop to half alpha, and the text and
     * icon row stop taking clicks. When enabled, full alpha and clicks are restored.
     */
    private void updateWatermarkViews() {
        if (!watermarkEnabled) {
            txtView.setAlpha(0.5f);
            txtTitle.setAlpha(0.5f);
            iconLayout.setAlpha(0.5f);
            iconLayout.setEnabled(false);
            txtView.setEnabled(false);
        } else {
            txtView.setAlpha(1f);
            txtTitle.setAlpha(1f);
            iconLayout.setAlpha(1f);
            iconLayout.setEnabled(true);
            txtView.setEnabled(true);
        }
    }

    private void initViews(View body) {
        watermarkSwitch = body.findViewById(R.id.v_watermark);
        watermarkEnabled = WatermarkHelper.isImageEditEnabled();
        watermarkSwitch.setChecked(watermarkEnabled);

        // Saves the new state to WatermarkHelper at once, refreshes the views and marks the dialog
        // changed.
        watermarkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                watermarkEnabled = isChecked;
                WatermarkHelper.setImageEditEnabled(watermarkEnabled);
                refreshWatermark(WatermarkSettingDialog.this);
                setChanged(WatermarkSettingDialog.this, true);
            }
        });

        // A click on the row flips the checked state, which runs the change listener above, so a
        // click and a direct toggle save the same way.
        watermarkSwitch.setOnClickListener(v -> {
            boolean newEnable = !watermarkEnabled;
            watermarkSwitch.setChecked(newEnable);
        });

        IconItem icon = WatermarkHelper.getInstance().getSelectedIcon(0);
        iconTitle = body.findViewById(R.id.watermark_icon_title);
        iconView = body.findViewById(R.id.watermark_icon);
        iconView.setImageBitmap(WatermarkHelper.getInstance().loadIcon(icon, 0));
        iconLayout = body.findViewById(R.id.watermark_icon_layout);
        iconLayout.setOnClickListener(v -> showIconChooser());

        txtTitle = body.findViewById(R.id.watermark_txt_title);
        txtView = body.findViewById(R.id.watermark_txt);
        String txt = WatermarkHelper.getInstance().getText(0);
        // Empty text shows "galnoNo" at half alpha. This is the same placeholder the edit dialog
        // uses as its hint.
        if (AndroidUtils.isEmpty(txt)) {
            txtView.setText("galnoNo");
            txtView.setAlpha(0.5f);
        } else {
            txtView.setText(txt);
            txtView.setAlpha(1.0f);
        }
        // Opens a text editor filled with the stored text. Confirming saves the new text and
        // clears the helper's cache so the watermark is rebuilt. An empty result brings back the
        // half-alpha placeholder.
        txtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditTextDialog editTextDialog = new EditTextDialog(mContext, ResourceUtil.getString(R.string.txt), getParentWindow(WatermarkSettingDialog.this));
                editTextDialog.getEditText().setText(WatermarkHelper.getInstance().getText(0));
                editTextDialog.getEditText().setHint("galnoNo");
                editTextDialog.setDefaultNegativeButton();
                editTextDialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editTextDialog.dismiss();
                        WatermarkHelper.getInstance().setWatermarkText(0, editTextDialog.getText());
                        WatermarkHelper.getInstance().clearCache();
                        String txt = editTextDialog.getText();
                        if (AndroidUtils.isEmpty(txt)) {
                            getTxtView(WatermarkSettingDialog.this).setText("galnoNo");
                            getTxtView(WatermarkSettingDialog.this).setAlpha(0.5f);
                        } else {
                            getTxtView(WatermarkSettingDialog.this).setText(txt);
                            getTxtView(WatermarkSettingDialog.this).setAlpha(1.0f);
                        }
                        setChanged(WatermarkSettingDialog.this, true);
                    }
                });
                editTextDialog.show();
            }
        });
        updateWatermarkViews();
    }

    /**
     * Lets the user choose one picture as the watermark icon. The page closes only when exactly
     * one item is selected; otherwise confirm leaves it open.
     */
    private void pickPicture() {
        PictureViewPage pictureViewPage = new PictureViewPage(mContext, parentWindow);
        pictureViewPage.setTitle(ResourceUtil.getString(R.string.choose_picture));
        pictureViewPage.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<FileItem2> items = pictureViewPage.getItemList(true);
                if (items != null && items.size() == 1) {
                    try {
                        // Saves the chosen picture for slot 0 and switches the icon type to 5 so
                        // that picture is used.
                        WatermarkHelper.getInstance().saveTextIcon((items.get(0).getIdentifier()), 0);
                        WatermarkHelper.getInstance().setIconType(0, 5);
                        getIconView(WatermarkSettingDialog.this).setImageBitmap(WatermarkHelper.getInstance().getIconBitmap(0));
                        setChanged(WatermarkSettingDialog.this, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    pictureViewPage.dismiss();
                }

            }
        });


        pictureViewPage.setFilter(new FileFilter() {
            @Override
            public boolean accept(ExtraItem s) {
                return isAcceptedItem((FileItem2) s);
            }

            public boolean isAcceptedItem(FileItem2 file) {
                // GIF files are left out of the picker.
                if (FileTypes.isGifFile(file.getTitle2())) {
                    return false;
                }

                return true;
            }
        });
        pictureViewPage.show();
    }

    /**
     * Opens with the original width and height plus the current scale. Confirming stores the new
     * size, scale and isScaled state; cancelling keeps the old values.
     */
    private void showResolutionDialog() {
        ImageResolutionDialog dialog = new ImageResolutionDialog(mContext, parentWindow, width, height, scale, path);
        dialog.setPositiveButton(R.string.button_confirm, v -> {
            int[] calculated = dialog.getScaledSize();
            newWidth = calculated[0];
            newHeight = calculated[1];
            resolutionView.setText(newWidth + "×" + newHeight);
            lockRatio = dialog.isScaled();
            scale = dialog.getScaleFactor();
            dialog.dismiss();
        });
        dialog.setNegativeButton(R.string.button_cancel, v -> dialog.dismiss());
        dialog.setListener(i -> {
            selectedSize = i;
            // Each size estimate from the dialog is shown at once, formatted against a 1 MiB (1024
            // × 1024 byte) threshold.
            fileSizeView.setText(FileUtils.formatSizeWithThreshold(i, 1024L * 1024));
        });
        dialog.show();

    }
}
