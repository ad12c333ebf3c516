/*
 * Builds and runs the subtitle settings panel: the enable switch, the text size and colour row,
 * the auto-size switch and the subtitle file path. setupViews runs once and must come before
 * dismiss, because dismiss pushes whatever the fields hold. It loads the starting values from
 * AppSettings2 and SubtitleConfig and attaches the row listeners. The two switches write their
 * preference at once. Colour and size stay in fields until dismiss, and the path is only ever
 * handed to SubtitleConfig, never to AppSettings2.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ColorSizeDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.subtitle.SubtitleLoader;
import com.galnono.android.widget.FVPrefItem;

import config.SubtitleConfig;

import file.filter.FileFilter;

import app.dialogs.PathPickerDialog;

import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.AndroidUtils;

import app.item.ExtraItem;
import app.item.FileItem2;

import app.model.FloatWindowManager;

public class FooSettingSubtitle extends FooInternalUI {
    /**
     * Working copies of size and colour, edited through the colour/size dialog and only persisted
     * in dismiss.
     */
    private int size;
    private int color;
    /**
     * Read from SubtitleConfig in setupViews and replaced by the picker; it can stay null, and
     * dismiss then leaves the config path untouched.
     */
    private String path;
    private FVPrefItem pathItem;
    private FVPrefItem textItem;
    private FVPrefItem enableItem;
    private FVPrefItem autoAdjustItem;
    private boolean autoSize;
    private boolean subtitleEnabled;
    /**
     * Makes setupViews idempotent, so listeners are not attached twice if the panel is set up
     * again.
     */
    private boolean initialized = false;
    /**
     * Set only when the dialog's confirm passes validation, so opening and cancelling the dialog
     * writes no preferences.
     */
    private boolean changed = false;

    public FooSettingSubtitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only subtitleEnabled decides visibility; the path, text and auto-size rows are all shown or
     * all hidden together. The rows must already be bound, so this is called at the end of
     * setupViews and from the switch listeners.
     */
    private void updateItemVisibility() {
        if (subtitleEnabled) {
            pathItem.setVisibility(View.VISIBLE);
            textItem.setVisibility(View.VISIBLE);
            autoAdjustItem.setVisibility(View.VISIBLE);
        } else {
            pathItem.setVisibility(View.GONE);
            textItem.setVisibility(View.GONE);
            autoAdjustItem.setVisibility(View.GONE);
        }
    }

    /**
     * The window is dismissed first, then settings are flushed. Preferences change only when
     * changed is true, but SubtitleConfig receives enable, colour and size every time.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (changed) {
            AppSettings2.getInstance().setIntPref("subtitle_color", color);
            AppSettings2.getInstance().setIntPref("subtitle_size", size);
        }

        // Enable, color and size are always applied to SubtitleConfig. The path is set only when
        // it is non-null.
        if (path != null) {
            SubtitleConfig.getInstance().setEnabled(subtitleEnabled).setColor(color).setSize(size).setPath(path);
        } else {
            SubtitleConfig.getInstance().setEnabled(subtitleEnabled).setColor(color).setSize(size);
        }
    }

    /**
     * The row starts as the "auto" string and shows the path only when enabled and the path is not
     * blank. For example, enabled=true with path "" shows auto, and enabled=false shows auto even
     * with a path set. Either way, the row's enabled state follows the argument.
     */
    public void updatePathItem(boolean enabled) {
        pathItem.setDescText(ResourceUtil.getString(R.string.auto));
        if (enabled && !AndroidUtils.isBlank(path))
            pathItem.setDescText(path);
        pathItem.setEnabled(enabled);
    }

    public void setupViews() {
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

        this.enableItem = (FVPrefItem) findViewById(R.id.v_enable_subtitle);
        // Defaults to true when the preference has never been stored.
        subtitleEnabled = AppSettings2.getInstance().getBoolean("subtitle_enable", true);
        enableItem.setChecked(subtitleEnabled);
        enableItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The field is updated as well as the preference, because updateItemVisibility and
                // dismiss both read the field.
                AppSettings2.getInstance().setBooleanPref("subtitle_enable", isChecked);
                subtitleEnabled = isChecked;
                updateItemVisibility();
            }
        });

        textItem = (FVPrefItem) findViewById(R.id.v_set_text);
        // Size defaults to 18. It appears as the row's description, and that text is tinted with
        // the stored colour, so the row previews both values. The colour defaults to the theme's
        // setting-description colour.
        size = AppSettings2.getInstance().getIntPref("subtitle_size", 18);
        textItem.setDescText(size + "");
        color = AppSettings2.getInstance().getIntPref("subtitle_color", ResourceUtil.getColor2(R.color.t_black_text_setting_item_desc));
        textItem.setDescTextColor(color);
        textItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final ColorSizeDialog dialog = new ColorSizeDialog(FooApp.context, null, FloatWindowManager.getUICreatorOf(FooSettingSubtitle.this));
                dialog.setDefaultNegativeButton();
                dialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An invalid colour shows a toast and returns before anything is assigned,
                        // so the dialog stays open and the previous colour and size remain.
                        if (!dialog.isColorValid()) {
                            ToastUtils.show(R.string.format_error, Toast.LENGTH_LONG);
                            return;
                        }

                        // The alpha-inclusive colour is stored, and the row is re-rendered at once
                        // to preview the new values before they are saved.
                        color = dialog.getColorWithAlpha();
                        size = dialog.getTextSize();
                        textItem.setDescText(size + "");
                        textItem.setDescTextColor(color);
                        changed = true;
                        dialog.dismiss();
                    }
                });
                dialog.setSmallBottomBtnStyle();
                dialog.applyMode(true, true);
                // The dialog is seeded from the fields rather than preferences, so confirmed but
                // not yet saved values reappear when it is reopened.
                dialog.setColor(color);
                dialog.setTextSize(size);
                dialog.show();
            }
        });
        autoAdjustItem = (FVPrefItem) findViewById(R.id.v_size_auto_adjust);
        // Defaults to true. The title joins the size label and the auto-adjust label with
        // StoragePaths.separator between them.
        autoSize = AppSettings2.getInstance().getBoolean("subtitle_size_auto", true);
        autoAdjustItem.setTitleText(ResourceUtil.getString(R.string.txt_size) + StoragePaths.separator
                + ResourceUtil.getString(R.string.auto_adjust_with_window));
        autoAdjustItem.setChecked(autoSize);
        autoAdjustItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("subtitle_size_auto", isChecked);
                autoSize = isChecked;
                updateItemVisibility();
            }
        });
        pathItem = (FVPrefItem) findViewById(R.id.v_subtitle_path);
        // The raw path is shown directly, so a null path gives an empty description rather than
        // the "auto" text that updatePathItem would set.
        path = SubtitleConfig.getInstance().getPath();
        pathItem.setDescText(path);
        pathItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Browsing starts at the sdcard path. The filter keeps every directory, so the
                // user can navigate, plus files that SubtitleLoader recognises by their
                // identifier.
                final PathPickerDialog dialog = new PathPickerDialog(FooApp.context, StoragePaths.sdcardPath, new FileFilter() {
                    @Override
                    public boolean accept(ExtraItem item) {
                        return acceptFile((FileItem2) item);
                    }

                    public boolean acceptFile(FileItem2 f) {
                        return f.isDirectory2() || SubtitleLoader.isSubtitleFile(f.getIdentifier());
                    }
                }, FloatWindowManager.getUICreatorOf(FooSettingSubtitle.this));
                dialog.setMenuVisible(true);
                dialog.setTitle(ResourceUtil.getString(R.string.select_path));
                dialog.setSelectListener(new PathPickerDialog.PathSelectValidator() {
                    @Override
                    public boolean accept(FileItem2 dir) {
                        // On a pick, the dismiss listener is cleared, and the row and the path
                        // field take the item's identifier. Returning true accepts the choice.
                        // SubtitleConfig sees the new path only when this panel is dismissed.
                        dialog.setDismissListener(null);
                        pathItem.setDescText(dir.getIdentifier());
                        path = dir.getIdentifier();
                        return true;
                    }
                });
                dialog.setDismissListener(new DismissListener2() {
                    @Override
                    public void onDismiss() {
                    }
                });
                dialog.show();
            }
        });

        // Runs last because it touches pathItem, textItem and autoAdjustItem, which are all
        // assigned above.
        updateItemVisibility();
    }

}
