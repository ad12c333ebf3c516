/*
 * Builds a settings dialog for an edited video covering output resolution, bitrate, and the
 * watermark's on/off state, icon and text. The constructor inflates the body, seeds resolution and
 * bitrate from the source size and default bitrate, and binds the watermark controls. Each row
 * opens a ChoiceDialog, EditTextDialog or picture picker whose callback updates the fields and
 * labels. Watermark choices are written straight to WatermarkHelper and set the changed flag.
 * Resolution and bitrate stay in the dialog until the caller reads them with getSelectedSetting.
 * Callers can preload an earlier choice with applySetting, and can supply a duration or size to
 * fill the estimated file-size line.
 */
package app.videoedit;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import java.util.ArrayList;
import java.util.List;

import app.capture.VideoResolution;
import app.dialogs.PictureViewPage;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.ResourceUtil;
import app.util2.AndroidUtils;
import app.util2.WatermarkHelper;
import file.filter.FileFilter;
import image.IconItem;

public class VideoSettingDialog extends StandardDialog {
    /**
     * Resolution handed out by getSelectedSetting; set by the resolution picker and by
     * applySetting, which stores it in landscape order.
     */
    private int selectedWidth, selectedHeight;
    /**
     * Source size after the constructor turns it to landscape; the derived resolution options are
     * built from it.
     */
    private int width, height;
    private int defaultBitrate;
    private int bitrate;
    /**
     * Input to the size estimate; it stays 0 until setFileDuration, so a bitrate pick made before
     * that shows a size of 0.
     */
    private long duration;
    private Context context;
    private TextView resolutionText;
    private TextView fileSizeText;
    private TextView bitrateText;
    private TaskContext callback;

    // 水印设置
    private FVPrefItem watermarkSwitch;
    private boolean watermarkEnabled = true;
    private View watermarkIconLayout;
    private View watermarkTextTitle;
    private View watermarkIconTitle;
    private ImageView watermarkIconView;
    private TextView watermarkTextView;
    /**
     * Only watermark edits set this; resolution and bitrate picks leave it false, so isChanged
     * reports watermark changes alone.
     */
    private boolean changed = false;

    public VideoSettingDialog(Context context, TaskContext callback, int width, int height, int defaultBitrate) {
        super(context, ResourceUtil.getString(R.string.menu_setting), callback);
        this.context = context;
        this.callback = callback;
        this.defaultBitrate = defaultBitrate;
        this.width = width;
        this.height = height;

        View view = ThemeLayoutInflater.from(context).inflate(R.layout.video_edit_setting_dialog, null);
        view.findViewById(R.id.bitrate_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBitrateChoice();
            }
        });

        view.findViewById(R.id.resolution_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResolutionChoice();
            }
        });

        bitrateText = view.findViewById(R.id.current_bitrate);
        bitrateText.setText(FileUtils.formatSize(this.defaultBitrate));
        this.bitrate = this.defaultBitrate;

        resolutionText = view.findViewById(R.id.current_resolution);
        resolutionText.setText(width + "×" + height);
        // The preselected size keeps the caller's order, so for a portrait source such as
        // 1080×1920 it matches no landscape option, and the resolution list preselects its first
        // entry unless some option has that exact order.
        selectedWidth = width;
        selectedHeight = height;

        // the source size used for the derived options is kept in landscape orientation
        if (width < height) {
            this.width = height;
            this.height = width;
        }

        fileSizeText = view.findViewById(R.id.file_size);

        bindViews(view);
        setBodyView(view);
    }

    /**
     * Derives up to five options from the landscape source size, always starting with the size
     * itself labelled as default with the default bitrate. For 1920×1080: 960×540 and 640×360
     * qualify, while ×2 (3840) and ×1.5 (2880) exceed the 2560 width limit.
     */
    private List buildResolutionOptions() {
        List ret = new ArrayList();

        ret.add(new VideoResolution(width, height, width + "×" + height + "(" + ResourceUtil.getString(R.string.setting_default) + ")", defaultBitrate));
        // Shrunk sizes must be strictly above 160×120, while enlarged ones may reach 2560×1440
        // exactly. For example, 1280×720 yields 640×360, 426×240, 2560×1440 and 1920×1080.
        if (width / 2 > getMinWidth() && height / 2 > getMinHeight()) {
            ret.add(new VideoResolution(width / 2, height / 2, (width / 2) + "×" + (height / 2) + "(1/2)", VideoResolution.bitrateFor(width / 2, height / 2)));
        }
        if (width / 3 > getMinWidth() && height / 3 > getMinHeight()) {
            ret.add(new VideoResolution(width / 3, height / 3, (width / 3) + "×" + (height / 3) + "(1/3)", VideoResolution.bitrateFor(width / 3, height / 3)));
        }
        if (width * 2 <= getMaxWidth() && height * 2 <= getMaxHeight()) {
            ret.add(new VideoResolution(width * 2, height * 2, (width * 2) + "×" + (height * 2) + "(×2)", VideoResolution.bitrateFor(width * 2, height * 2)));
        }
        if (width * 1.5 <= getMaxWidth() && height * 1.5 <= getMaxHeight()) {
            ret.add(new VideoResolution((int) (width * 1.5), (int) (height * 1.5), ((int) (width * 1.5)) + "×" + ((int) (height * 1.5)) + "(×1.5)", VideoResolution.bitrateFor((int) (width * 1.5), (int) (height * 1.5))));
        }

        return ret;
    }

    /**
     * Matches on width and height only; labels and bitrates are ignored.
     */
    private boolean containsSameSize(VideoResolution resolution, List<VideoResolution> list) {
        for (VideoResolution item : list) {
            if (item.width == resolution.width && item.height == resolution.height) {
                return true;
            }
        }
        return false;
    }

    private void bindViews(View view) {
        // 1. 水印开关
        watermarkSwitch = view.findViewById(R.id.v_watermark);
        watermarkEnabled = WatermarkHelper.isVideoWatermarkEnabled();
        watermarkSwitch.setChecked(watermarkEnabled);
        // A toggle is saved to WatermarkHelper at once, rather than when the dialog closes.
        watermarkSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                watermarkEnabled = isChecked;
                WatermarkHelper.setVideoWatermarkEnabled(watermarkEnabled);
                updateWatermarkState();
                changed = true;
            }
        });
        // Clicking the row flips the switch; setChecked fires the listener above, which stores the
        // value, so this handler does not store it itself.
        watermarkSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                watermarkSwitch.setChecked(!watermarkEnabled);
            }
        });

        // 2. 水印图标
        final IconItem selectedIcon = WatermarkHelper.getInstance().getSelectedIcon(2);
        watermarkIconTitle = view.findViewById(R.id.watermark_icon_title);
        watermarkIconView = view.findViewById(R.id.watermark_icon);
        watermarkIconView.setImageBitmap(WatermarkHelper.getInstance().loadIcon(selectedIcon, 2));
        watermarkIconLayout = view.findViewById(R.id.watermark_icon_layout);
        watermarkIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIconChoice();
            }
        });

        // 3. 水印文本
        watermarkTextTitle = view.findViewById(R.id.watermark_txt_title);
        watermarkTextView = view.findViewById(R.id.watermark_txt);
        String watermarkText = WatermarkHelper.getInstance().getText(2);
        // An empty stored text shows a placeholder at half opacity, so a real text is told apart
        // by full opacity.
        if (AndroidUtils.isEmpty(watermarkText)) {
            watermarkTextView.setText("galnoNo");
            watermarkTextView.setAlpha(0.5f);
        } else {
            watermarkTextView.setText(watermarkText);
            watermarkTextView.setAlpha(1.0f);
        }
        watermarkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditTextDialog editDialog = new EditTextDialog(mContext, ResourceUtil.getString(R.string.txt), callback);
                editDialog.getEditText().setText(WatermarkHelper.getInstance().getText(2));
                editDialog.getEditText().setHint("galnoNo");
                editDialog.setDefaultNegativeButton();
                editDialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editDialog.dismiss();
                        // The entered text is stored even when empty, in which case the label
                        // falls back to the dimmed placeholder.
                        WatermarkHelper.getInstance().setWatermarkText(2, editDialog.getText());
                        String text = editDialog.getText();
                        if (AndroidUtils.isEmpty(text)) {
                            watermarkTextView.setText("galnoNo");
                            watermarkTextView.setAlpha(0.5f);
                        } else {
                            watermarkTextView.setText(text);
                            watermarkTextView.setAlpha(1.0f);
                        }
                        changed = true;
                    }
                });
                editDialog.show();
            }
        });

        // Runs after all watermark views are bound, because updateWatermarkState touches each of
        // them.
        updateWatermarkState();
    }

    /**
     * When the watermark is off, the icon row and text view are disabled and dimmed to half
     * opacity; the text title is only dimmed, never disabled.
     */
    private void updateWatermarkState() {
        if (!watermarkEnabled) {
            watermarkIconLayout.setEnabled(false);
            watermarkIconLayout.setAlpha(0.5f);
            watermarkTextTitle.setAlpha(0.5f);
            watermarkTextView.setEnabled(false);
            watermarkTextView.setAlpha(0.5f);
        } else {
            watermarkIconLayout.setEnabled(true);
            watermarkIconLayout.setAlpha(1.0f);
            watermarkTextTitle.setAlpha(1.0f);
            watermarkTextView.setEnabled(true);
            watermarkTextView.setAlpha(1.0f);
        }
    }

    private void showBitrateChoice() {
        final ChoiceDialog dialog = new ChoiceDialog(context, ResourceUtil.getString(R.string.bitrate), callback);
        // The list must hold Integer values: contains boxes defaultBitrate, and each entry is cast
        // to int below.
        final List options = VideoResolution.getBitrateOptions();
        // Entry 0 always gets the default label; inserting a missing default there makes that
        // entry the default value.
        if (!options.contains(defaultBitrate)) {
            options.add(0, defaultBitrate);
        }
        List showlist = new ArrayList();
        int sel = 0;
        for (int i = 0; i < options.size(); i++) {
            int b = (int) options.get(i);
            String text = FileUtils.formatSize(b);
            if (i == 0) {
                text += "(" + ResourceUtil.getString(R.string.setting_default) + ")";
            }
            showlist.add(text);
            // The entry equal to the current bitrate is preselected; with no match, sel stays 0.
            if (bitrate == b) {
                sel = i;
            }
        }

        dialog.setSingleChoiceItems(showlist, sel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dialog.dismiss();
                // The value is read from options, the same list the labels came from, so index
                // which points at the entry the user saw.
                bitrate = (int) options.get(which);
                bitrateText.setText(FileUtils.formatSize(bitrate));

                // Besides setFileDuration, this is the only place the estimate is recomputed.
                updateFileSizeText();
            }
        });
        dialog.show();
    }

    private void showPicturePicker() {
        final PictureViewPage picker = new PictureViewPage(mContext, callback);
        picker.setTitle(ResourceUtil.getString(R.string.choose_picture));
        picker.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List items = picker.getItemList(true);
                // Only a single selected picture is applied and closes the picker; with none or
                // several the picker stays open. An exception while saving is printed, and the
                // picker still closes.
                if (items != null && items.size() == 1) {
                    try {
                        WatermarkHelper.getInstance().saveTextIcon(((FileItem2) items.get(0)).getIdentifier(), 2);
                        WatermarkHelper.getInstance().setIconType(2, 5);
                        watermarkIconView.setImageBitmap(WatermarkHelper.getInstance().getIconBitmap(2));
                        changed = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    picker.dismiss();
                }
            }
        });
        // GIF files are left out of the picker, judged by their title.
        picker.setFilter(new FileFilter() {
            @Override
            public boolean accept(ExtraItem file) {
                return !FileTypes.isGifFile(((FileItem2) file).getTitle2());
            }
        });
        picker.show();
    }

    private void showResolutionChoice() {
        final ChoiceDialog dialog = new ChoiceDialog(context, ResourceUtil.getString(R.string.picture_resolution), callback);
        List orgResolutions = VideoResolution.getPresetResolutions();
        // Derived options come first, then any preset whose size is not already among them.
        final List relations = buildResolutionOptions();
        List options = new ArrayList();
        options.addAll(relations);
        for (VideoResolution resolution : (List<VideoResolution>) orgResolutions) {
            if (!containsSameSize(resolution, relations)) {
                options.add(resolution);
            }
        }
        List showlist = new ArrayList();
        int sel = 0;
        for (int i = 0; i < options.size(); i++) {
            VideoResolution resolution = (VideoResolution) options.get(i);
            showlist.add(resolution.label);
            // The last option matching the selected size wins; with no match the first entry is
            // preselected.
            if (selectedWidth == resolution.width && selectedHeight == resolution.height) {
                sel = i;
            }
        }

        dialog.setSingleChoiceItems(showlist, sel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dialog.dismiss();
                VideoResolution resolution = (VideoResolution) options.get(which);
                selectedWidth = resolution.width;
                selectedHeight = resolution.height;
                resolutionText.setText(selectedWidth + "×" + selectedHeight);
            }
        });
        dialog.show();
    }

    /**
     * These bounds limit only the derived options; presets are listed without any size check.
     */
    private int getMinWidth() {
        return 160;
    }

    private int getMinHeight() {
        return 120;
    }

    private int getMaxWidth() {
        return 2560;
    }

    private int getMaxHeight() {
        return 1440;
    }

    private void showIconChoice() {
        final ChoiceDialog dialog = new ChoiceDialog(mContext, callback);
        IconItem selectedIcon = WatermarkHelper.getInstance().getSelectedIcon(2);
        final List icons = WatermarkHelper.getInstance().getIconItems();
        // indexOf gives -1 when the stored icon is not in the list, and that value is passed on as
        // the checked entry.
        final int selected = icons.indexOf(selectedIcon);

        List showIcons = new ArrayList();
        List intIcons = new ArrayList();
        for (IconItem icon : (List<IconItem>) icons) {
            showIcons.add(icon.label);
            intIcons.add(icon.iconRes);
        }

        dialog.setChoiceItems(showIcons, intIcons, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
                IconItem icon = (IconItem) icons.get(i);
                // type 5 is a custom picture chosen by the user
                if (icon.id == 5) {
                    showPicturePicker();
                } else {
                    // Any other icon is stored and shown at once, with no picker step.
                    WatermarkHelper.getInstance().setIconType(2, icon.id);
                    watermarkIconView.setImageBitmap(WatermarkHelper.getInstance().loadIcon(icon, 2));
                    changed = true;
                }
            }
        });
        dialog.show();
    }

    /**
     * bitrate is promoted to long before multiplying, so large products do not overflow int. For
     * example, 4,000,000 × 60,000 / 8000 gives 30,000,000.
     */
    private void updateFileSizeText() {
        long size = bitrate * duration / (1000 * 8);
        fileSizeText.setText(ResourceUtil.getString(R.string.size) + ": ~" + FileUtils.formatSizeWithThreshold(size, 1024 * 1024));
    }

    public VideoResolution getSelectedSetting() {
        // A new object with the current size and bitrate is built on each call, so later picks do
        // not alter a result already returned.
        return new VideoResolution(selectedWidth, selectedHeight, bitrate);
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * The estimate is filled only if the size line is still empty, so a size set earlier by
     * showFileSize is kept.
     */
    public void setFileDuration(long duration) {
        this.duration = duration;

        if (TextUtils.isEmpty(fileSizeText.getText())) {
            updateFileSizeText();
        }
    }

    /**
     * Replaces the size line directly; a later bitrate pick recomputes it from the bitrate and
     * duration.
     */
    public void showFileSize(long size) {
        fileSizeText.setText(ResourceUtil.getString(R.string.size) + ": ~" + FileUtils.formatSizeWithThreshold(size, 1024 * 1024));
    }

    /**
     * A null setting is ignored. The size is put in landscape order, so 720×1280 becomes 1280×720
     * and can match the landscape options. The bitrate is applied without touching changed or the
     * size line.
     */
    public void applySetting(VideoResolution resolution) {
        if (resolution == null) {
            return;
        }
        selectedWidth = resolution.width;
        selectedHeight = resolution.height;
        if (selectedWidth < selectedHeight) {
            int tmp = selectedWidth;
            selectedWidth = selectedHeight;
            selectedHeight = tmp;
        }
        resolutionText.setText(selectedWidth + "×" + selectedHeight);

        bitrate = resolution.bitrate;
        bitrateText.setText(FileUtils.formatSize(bitrate));
    }
}
