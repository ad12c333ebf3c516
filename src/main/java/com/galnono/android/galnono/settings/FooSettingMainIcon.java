/*
 * Builds the floating-icon settings panel. initViews finds each preference row in the inflated
 * layout, shows its stored value and attaches click handlers that open seek-bar, choice or style
 * dialogs or flip switches. Handlers write through AppSettings2 and then ask the FVMainUIService
 * instance to redraw, so the icon previews changes while a dialog is open. The seek-bar dialogs
 * share one pattern: keep the old value, store each progress change live, record confirmation in a
 * one-slot flag, and restore the old value in the dismiss listener when that flag is unset.
 * initViews must run before any click, because the handlers use the row fields it fills.
 */
package com.galnono.android.galnono.settings;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import callback.DismissListener2;
import callback.SeekBarListener;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.SeekBarDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.AppHideSettingDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.AppSettings2;
import com.galnono.android.widget.FVPrefItem;

import app.config.AppHideConfig;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;

import image.IconItem;
import image.FloatLine;

import java.util.ArrayList;

/**
 * The row fields stay null until initViews assigns them. granted and context are inherited from
 * AccessibilityWarningView, and refresh uses granted to dim the white-list row.
 */
public class FooSettingMainIcon extends AccessibilityWarningView {
    private FVPrefItem alphaItem;
    private FVPrefItem lineAlphaItem;
    private FVPrefItem lineHeightItem;
    private FVPrefItem lineWidthItem;
    private FVPrefItem sizeItem;
    private FVPrefItem percentageItem;
    private FVPrefItem gravityItem;
    /**
     * Kept in a field so that onConfigChanged can close it. Each call to showPositionDialog
     * replaces it with a new dialog.
     */
    private ChoiceDialog positionDialog;
    private FVPrefItem iconStyleItem;
    private FVPrefItem lineStyleItem;
    private FVPrefItem hideNoNotifyItem;
    private FVPrefItem globalHideItem;
    private FVPrefItem whiteListHideItem;
    private FVPrefItem aiButtonItem;

    public FooSettingMainIcon(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    /**
     * One listener shared by several rows, which dispatches on the clicked view's id. The line,
     * switch, global-hide and AI rows get their own listeners in initViews instead. The back
     * button closes the whole panel.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.title_bar_back) {
                dismiss();
            } else if (id == R.id.v_set_float_icon_gravity) {
                showPositionDialog();
            } else if (id == R.id.v_set_float_icon_size) {
                showSizeDialog();
            } else if (id == R.id.v_set_float_icon_percentage) {
                showPercentageDialog();
            } else if (id == R.id.v_set_float_icon_alpha) {
                showAlphaDialog();
            } else if (id == R.id.v_set_white_list_hide) {
                // The white-list panel opens only once the base class reports the permission as
                // granted. Until then the click requests it instead, and refresh draws
                // the row dimmed.
                if (granted)
                    showWhiteList(v);
                else
                    requestPermission();
            }else if (id == R.id.v_set_icon_style) {
                // The picker opens in the window that holds the clicked row. On selection the row
                // text shows the new icon label, and the remote is resumed only when a service
                // instance exists.
                FloatIconSettings.getInstance().showIconDialog(context, new FloatIconSettings.IconSelectListener() {
                    @Override
                    public void onIconSelected(IconItem icon) {
                        iconStyleItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, icon.label));
                        if (FVMainUIService.getInstance() != null) {
                            FVMainUIService.getInstance().resumeRemote();
                        }
                    }
                }, FloatWindowManager.getUICreatorOf(v));
            }
        }
    };

    /**
     * Inflates through the themed inflater of the application context. The cast throws a
     * ClassCastException if the layout root is not a FooSettingAIButton. The view is attached as
     * internal UI of window w, anchored at the clicked row.
     */
    private void addAiButton(FloatWindow w, View anchor) {
        LayoutInflater inflater = ThemeLayoutInflater.from(FooApp.context);
        FooSettingAIButton view = (FooSettingAIButton) inflater.inflate(R.layout.foo_setting_ai_button, null);
        w.attachInternalUI(view, anchor);
    }

    /**
     * setupViews runs before the view is attached, so the list is filled when it appears. It is
     * attached to the same window as this panel.
     */
    private void showWhiteList(View anchor) {
        LayoutInflater inflater = ThemeLayoutInflater.from(context);
        FooWhiteListUI foo = (FooWhiteListUI) inflater.inflate(R.layout.foo_white_list, null);
        foo.setupViews();
        FloatWindow w = FloatWindowManager.getWindowOf(this);
        w.attachInternalUI(foo, anchor);
    }

    private void showAlphaDialog() {
        // A missing preference reads as 50.
        final int oldSetting = AppSettings2.getInstance().getIntPref("icon_alpha", 50);
        // A one-element array, because anonymous listeners can only capture effectively final
        // locals but must still set this flag.
        final boolean[] ok = new boolean[1];
        final SeekBarDialog pgbDialog = new SeekBarDialog(context, ResourceUtil.getString(R.string.setting_set_icon_alpha), FloatWindowManager.getUICreatorOf(this));
        // There is no offset here: progress is the stored alpha percentage, so progress 35 stores
        // 35 and shows "35%".
        pgbDialog.setMax2(90);
        pgbDialog.setProgress(oldSetting);
        pgbDialog.setShownString(oldSetting + "%");
        pgbDialog.setProgressListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress) {
                pgbDialog.setShownString(progress + "%");
                AppSettings2.getInstance().setIntPref("icon_alpha", progress);
                FVMainUIService.getInstance().pauseRemote();
            }
        });
        pgbDialog.setNegativeButton(R.string.button_cancel, new OnClickListener() {
            @Override
            public void onClick(View view) {
                pgbDialog.dismiss();
            }
        });
        pgbDialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before dismiss() so that the dismiss listener, if it runs during
                // that call, already sees the confirmation and does not restore the old value.
                ok[0] = true;
                pgbDialog.dismiss();
                // The dialog object still holds the progress after it has been dismissed, so the
                // final value is read here.
                int progress = pgbDialog.getProgress();
                AppSettings2.getInstance().setIntPref("icon_alpha", progress);
                alphaItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, progress + "%"));
                FVMainUIService.getInstance().pauseRemote();

                // A confirmed value of 0 opens an extra hint dialog with the oled_hint text.
                // Dragging to 0 without confirming shows no hint.
                if (progress == 0) {
                    final MessageDialog msgDialog = new MessageDialog(context, ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.oled_hint), FloatWindowManager.getUICreatorOf(FooSettingMainIcon.this));
                    msgDialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            msgDialog.dismiss();
                        }
                    });
                    msgDialog.show();
                }
            }
        });
        // Sent before the dialog shows and paired with sendFlags(-1) in the dismiss listener. The
        // icon dialogs send 0 here, and the line dialogs send 1.
        FVMainUIService.getInstance().sendFlags(0);
        // Restores the previous value unless the change was confirmed
        pgbDialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal, whether the dialog was confirmed or cancelled.
                FVMainUIService.getInstance().sendFlags(-1);
                if (!ok[0]) {
                    AppSettings2.getInstance().setIntPref("icon_alpha", oldSetting);
                    alphaItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, oldSetting + "%"));
                    FVMainUIService.getInstance().pauseRemote();
                }
            }
        });
        pgbDialog.show();

    }

    private void showPositionDialog() {
        // Set when the dialog opens. In the shown code, only the customize choice sets it back to
        // false.
        FVMainUIService.getInstance().setRemoteState(true);
        positionDialog = new ChoiceDialog(context, FloatWindowManager.getUICreatorOf(this));
        ArrayList<String> choices = new ArrayList<>();
        choices.add(ResourceUtil.getString(R.string.setting_icon_pos_left));
        choices.add(ResourceUtil.getString(R.string.setting_icon_pos_right));
        choices.add(ResourceUtil.getString(R.string.setting_icon_pos_both));
        choices.add(ResourceUtil.getString(R.string.customize));
        // With no radio buttons and a checked index of -1, no entry is preselected. Each tap
        // closes the dialog and then acts on its index.
        positionDialog.setShowRadio(false);
        positionDialog.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                positionDialog.dismiss();
                // Index 0 is left. It clears both-sides mode, stores gravity 0 for both values of
                // the flag that index 2 derives from p.x > p.y, and starts capture with true as
                // the first argument.
                if (i == 0) {
                    AppSettings2.getInstance().setBooleanPref("float_on_both_side", false);
                    AppSettings2.getInstance().setFloatGravity(false, 0);
                    AppSettings2.getInstance().setFloatGravity(true, 0);
                    FVMainUIService.getInstance().startCapture(true, false, 0);
                } else if (i == 1) {
                    // Index 1 mirrors index 0 with gravity 1 and false as the first argument.
                    AppSettings2.getInstance().setBooleanPref("float_on_both_side", false);
                    AppSettings2.getInstance().setFloatGravity(false, 1);
                    AppSettings2.getInstance().setFloatGravity(true, 1);
                    FVMainUIService.getInstance().startCapture(false, false, 0);
                } else if (i == 2) {
                    // Index 2 enables both sides and then picks the starting side from the gravity
                    // stored for the current orientation flag. For example, a 1080x2340 screen
                    // gives p.x > p.y false, so getFloatGravity(false) is read, and any nonzero
                    // value starts on the right.
                    AppSettings2.getInstance().setBooleanPref("float_on_both_side", true);
                    boolean left = true;
                    try {
                        Point p = FooApp.WebWidgetHelper.getScreenSize(false);
                        int gravity = AppSettings2.getInstance().getFloatGravity(p.x > p.y);
                        if (gravity != 0) {
                            left = false;
                        }
                    } catch (Exception e) {
                    }
                    FVMainUIService.getInstance().startCapture(left, false, 0);
                } else if (i == 3) {
                    // Customize changes no preference here; it only sets the remote state to
                    // false.
                    FVMainUIService.getInstance().setRemoteState(false);
                }
            }
        });
        positionDialog.show();
    }

    private void showPercentageDialog() {
        final int oldSetting = AppSettings2.getInstance().getFloatIconShowPercentage();
        final boolean[] ok = new boolean[1];

        // Seek bar progress is offset by the 30% minimum
        final SeekBarDialog dialog = new SeekBarDialog(context, ResourceUtil.getString(R.string.setting_set_icon_percentage), FloatWindowManager.getUICreatorOf(this));
        // For example, oldSetting 60 gives progress 30, and dragging to progress 40 stores and
        // shows 70%.
        dialog.setMax2(70);
        dialog.setProgress(oldSetting - 30);
        dialog.setShownString(oldSetting + "%");
        dialog.setProgressListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress) {
                // The same +30 must be used here, in the confirm handler and in setProgress, or
                // the stored and shown values drift apart.
                int p = progress + 30;
                dialog.setShownString(p + "%");
                AppSettings2.getInstance().setIntPref("float_icon_show_percentage", p);
                FVMainUIService.getInstance().refreshRemote();
            }
        });

        dialog.setNegativeButton(R.string.button_cancel, new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
            @Override
            public void onClick(View view) {
                ok[0] = true;
                int p = dialog.getProgress() + 30;
                AppSettings2.getInstance().setIntPref("float_icon_show_percentage", p);
                percentageItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, p + "%"));
                FVMainUIService.getInstance().refreshRemote();
                // The dismissal comes last, after the flag is set and the value is stored, so the
                // dismiss listener keeps the confirmed value.
                dialog.dismiss();
            }
        });

        FVMainUIService.getInstance().sendFlags(0);
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                FVMainUIService.getInstance().sendFlags(-1);
                if (!ok[0]) {
                    AppSettings2.getInstance().setIntPref("float_icon_show_percentage", oldSetting);
                    percentageItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, oldSetting + "%"));
                    // A cancelled dialog writes oldSetting back and redraws, undoing any live
                    // preview.
                    FVMainUIService.getInstance().refreshRemote();
                }
            }
        });
        dialog.show();
    }

    private void showSizeDialog() {
        final int oldSetting = AppSettings2.getInstance().getFloatIconRealSize();
        final boolean[] ok = new boolean[1];

        final SeekBarDialog dialog = new SeekBarDialog(context, ResourceUtil.getString(R.string.size), FloatWindowManager.getUICreatorOf(this));
        // Progress is offset by 100. A stored 120 opens at progress 20, and progress 150 stores
        // and shows 250%.
        dialog.setMax2(400);
        dialog.setProgress(oldSetting - 100);
        dialog.setShownString(oldSetting + "%");
        dialog.setProgressListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress) {
                int p = progress + 100;
                dialog.setShownString(p + "%");
                AppSettings2.getInstance().setIntPref("float_icon_real_size", p);
                // The size and percentage dialogs call refreshRemote, while the alpha dialogs call
                // pauseRemote.
                FVMainUIService.getInstance().refreshRemote();
            }
        });

        dialog.setNegativeButton(R.string.button_cancel, new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
            @Override
            public void onClick(View view) {
                ok[0] = true;
                int p = dialog.getProgress() + 100;
                AppSettings2.getInstance().setIntPref("float_icon_real_size", p);
                sizeItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, p + "%"));
                FVMainUIService.getInstance().refreshRemote();
                dialog.dismiss();
            }
        });

        FVMainUIService.getInstance().sendFlags(0);
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                FVMainUIService.getInstance().sendFlags(-1);
                if (!ok[0]) {
                    AppSettings2.getInstance().setIntPref("float_icon_real_size", oldSetting);
                    sizeItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, oldSetting + "%"));
                    FVMainUIService.getInstance().refreshRemote();
                }
            }
        });
        dialog.show();
    }

    private void showLineAlphaDialog() {
        // Mirrors showAlphaDialog for the line. It reads getFloatLineAlpha, writes
        // float_line_alpha and sends flag 1 instead of 0.
        final int oldSetting = AppSettings2.getInstance().getFloatLineAlpha();
        final boolean[] ok = new boolean[1];
        final SeekBarDialog pgbDialog = new SeekBarDialog(context, ResourceUtil.getString(R.string.setting_set_icon_alpha), FloatWindowManager.getUICreatorOf(this));
        pgbDialog.setMax2(90);
        pgbDialog.setProgress(oldSetting);
        pgbDialog.setShownString(oldSetting + "%");
        pgbDialog.setProgressListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress) {
                pgbDialog.setShownString(progress + "%");
                AppSettings2.getInstance().setIntPref("float_line_alpha", progress);
                FVMainUIService.getInstance().pauseRemote();
            }
        });
        pgbDialog.setNegativeButton(R.string.button_cancel, new OnClickListener() {
            @Override
            public void onClick(View view) {
                pgbDialog.dismiss();
            }
        });
        pgbDialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
            @Override
            public void onClick(View view) {
                ok[0] = true;
                pgbDialog.dismiss();
                int progress = pgbDialog.getProgress();
                AppSettings2.getInstance().setIntPref("float_line_alpha", progress);
                // The row text here is the bare percentage, without the setting_current format.
                lineAlphaItem.setDescText(progress + "%");
                FVMainUIService.getInstance().pauseRemote();
                if (progress == 0) {
                    final MessageDialog msgDialog = new MessageDialog(context, ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.oled_hint), FloatWindowManager.getUICreatorOf(FooSettingMainIcon.this));
                    msgDialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            msgDialog.dismiss();
                        }
                    });
                    msgDialog.show();
                }
            }
        });
        // Paired with sendFlags(-1) in the dismiss listener below.
        FVMainUIService.getInstance().sendFlags(1);
        pgbDialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                FVMainUIService.getInstance().sendFlags(-1);
                if (!ok[0]) {
                    AppSettings2.getInstance().setIntPref("float_line_alpha", oldSetting);
                    lineAlphaItem.setDescText(oldSetting + "%");
                    FVMainUIService.getInstance().pauseRemote();
                }
            }
        });
        pgbDialog.show();
    }

    private void showLineHeightDialog() {
        // Defaults to 20. The offset is 5, so 20 opens at progress 15 and progress 0 stores 5%.
        final int oldSetting = AppSettings2.getInstance().getIntPref("float_line_height_2", 20);
        // The title is height, then screen, then length joined by StoragePaths.separator, ending
        // with "=100%)" in parentheses.
        String msg = ResourceUtil.getString(R.string.height) + "(" + ResourceUtil.getString(R.string.screen) + StoragePaths.separator + ResourceUtil.getString(R.string.length) + "=100%)";
        final boolean[] ok = new boolean[1];

        final SeekBarDialog dialog = new SeekBarDialog(context, msg, FloatWindowManager.getUICreatorOf(this));
        dialog.setMax2(95);
        dialog.setProgress(oldSetting - 5);
        dialog.setShownString(oldSetting + "%");
        dialog.setProgressListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress) {
                int p = progress + 5;
                dialog.setShownString(p + "%");
                AppSettings2.getInstance().setIntPref("float_line_height_2", p);
                FVMainUIService.getInstance().refreshRemote();
            }
        });
        dialog.setNegativeButton(R.string.button_cancel, new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
            @Override
            public void onClick(View view) {
                ok[0] = true;
                // The same +5 offset as the progress listener, so the confirmed value matches what
                // was shown.
                int p = dialog.getProgress() + 5;
                AppSettings2.getInstance().setIntPref("float_line_height_2", p);
                lineHeightItem.setDescText(p + "%");
                FVMainUIService.getInstance().refreshRemote();
                dialog.dismiss();
            }
        });

        FVMainUIService.getInstance().sendFlags(1);
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                FVMainUIService.getInstance().sendFlags(-1);
                if (!ok[0]) {
                    AppSettings2.getInstance().setIntPref("float_line_height_2", oldSetting);
                    lineHeightItem.setDescText(oldSetting + "%");
                    FVMainUIService.getInstance().refreshRemote();
                }
            }
        });
        dialog.show();
    }

    private void showLineWidthDialog() {
        // Defaults to 30, which opens at progress 25 with the same +5 offset used for the height.
        final int oldSetting = AppSettings2.getInstance().getIntPref("float_line_width_2", 30);
        final boolean[] ok = new boolean[1];
        final SeekBarDialog dialog = new SeekBarDialog(context, ResourceUtil.getString(R.string.width), FloatWindowManager.getUICreatorOf(this));
        LayoutInflater inflater = ThemeLayoutInflater.from(context);
        // A custom title made of a text, the foo_icon image and a second text. It is applied at
        // 467 through setCustomTitleText before the dialog shows.
        View title = inflater.inflate(R.layout.custom_icon_title, null);
        ((TextView) title.findViewById(R.id.tv_title_1)).setText(ResourceUtil.getString(R.string.width) + "(");
        ((ImageView) title.findViewById(R.id.iv_title)).setImageResource(R.drawable.foo_icon);
        ((TextView) title.findViewById(R.id.tv_title_2)).setText("=100%)");
        dialog.setMax2(95);
        dialog.setProgress(oldSetting - 5);
        dialog.setShownString(oldSetting + "%");
        dialog.setProgressListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress) {
                int p = progress + 5;
                dialog.setShownString(p + "%");
                AppSettings2.getInstance().setIntPref("float_line_width_2", p);
                FVMainUIService.getInstance().refreshRemote();
            }
        });
        dialog.setNegativeButton(R.string.button_cancel, new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
            @Override
            public void onClick(View view) {
                ok[0] = true;
                int p = dialog.getProgress() + 5;
                AppSettings2.getInstance().setIntPref("float_line_width_2", p);
                lineWidthItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, p + "%"));
                FVMainUIService.getInstance().refreshRemote();
                dialog.dismiss();
            }
        });
        dialog.setCustomTitleText(title);

        // Uses flag 1, like the other line dialogs, and is reset to -1 when the dialog is
        // dismissed.
        FVMainUIService.getInstance().sendFlags(1);
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                FVMainUIService.getInstance().sendFlags(-1);
                if (!ok[0]) {
                    AppSettings2.getInstance().setIntPref("float_line_width_2", oldSetting);
                    lineWidthItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, oldSetting + "%"));
                    FVMainUIService.getInstance().refreshRemote();
                }
            }
        });
        dialog.show();
    }

    /**
     * Guards initViews. Later calls return at once, so listeners and texts are not set up twice.
     */
    private boolean init = false;

    public void initViews() {
        if (init) return;
        init = true;

        // Clears any click listener on the panel view itself. Only the child rows handle clicks.
        setOnClickListener(null);

        findViewById(R.id.title_bar_back).setOnClickListener(clickListener);
        findViewById(R.id.v_set_float_icon_gravity).setOnClickListener(clickListener);
        findViewById(R.id.v_set_float_icon_size).setOnClickListener(clickListener);
        findViewById(R.id.v_set_float_icon_percentage).setOnClickListener(clickListener);
        // Assigned early so that refresh, called further down, can dim this row when permission is
        // missing.
        whiteListHideItem = (FVPrefItem) findViewById(R.id.v_set_white_list_hide);
        whiteListHideItem.setOnClickListener(clickListener);
        whiteListHideItem.setTitleText(ResourceUtil.getString(R.string.setting_white_list_hide) + "("
                + ResourceUtil.getString(R.string.auto) + ")");

        // percentage and string2 are reused for the size, percentage and alpha rows in turn.
        int percentage = AppSettings2.getInstance().getFloatIconRealSize();
        String string2 = percentage + "%";
        sizeItem = (FVPrefItem) findViewById(R.id.v_set_float_icon_size);
        sizeItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, string2));
        percentage = AppSettings2.getInstance().getFloatIconShowPercentage();
        string2 = percentage + "%";
        percentageItem = (FVPrefItem) findViewById(R.id.v_set_float_icon_percentage);
        percentageItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, string2));
        alphaItem = (FVPrefItem) findViewById(R.id.v_set_float_icon_alpha);
        string2 = AppSettings2.getInstance().getIntPref("icon_alpha", 50) + "%";
        alphaItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, string2));
        alphaItem.setOnClickListener(clickListener);

        gravityItem = (FVPrefItem) findViewById(R.id.v_set_float_icon_gravity);
        // This row shows a fixed hint text, not the current side.
        gravityItem.setDescText(ResourceUtil.getString(R.string.action_set) + StoragePaths.separator
                + ResourceUtil.getString(R.string.setting_set_icon_pos));

        iconStyleItem = (FVPrefItem) findViewById(R.id.v_set_icon_style);
        iconStyleItem.setOnClickListener(clickListener);
        iconStyleItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, FloatIconSettings.getInstance().getCurrentIcon().label));

        lineHeightItem = (FVPrefItem) findViewById(R.id.v_set_line_height);
        // height is reused for the line width and line alpha values below.
        int height = AppSettings2.getInstance().getIntPref("float_line_height_2", 20);
        lineHeightItem.setDescText(height + "%");
        lineHeightItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showLineHeightDialog();
            }
        });

        lineWidthItem = (FVPrefItem) findViewById(R.id.v_set_line_width);
        height = AppSettings2.getInstance().getIntPref("float_line_width_2", 30);
        lineWidthItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, height + "%"));
        lineWidthItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showLineWidthDialog();
            }
        });

        lineAlphaItem = (FVPrefItem) findViewById(R.id.v_set_line_alpha);
        height = AppSettings2.getInstance().getFloatLineAlpha();
        lineAlphaItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, height + "%"));
        lineAlphaItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showLineAlphaDialog();
            }
        });

        lineStyleItem = (FVPrefItem) findViewById(R.id.v_set_line_style);
        lineStyleItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, FloatIconSettings.getInstance().getCurrentLine().label));
        lineStyleItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FloatIconSettings.getInstance().showLineStyleDialog(context, new FloatIconSettings.LineSelectListener() {
                    @Override
                    public void onLineSelected(FloatLine line) {
                        lineStyleItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, line.label));
                        if (FVMainUIService.getInstance() != null) {
                            FVMainUIService.getInstance().resumeRemote();
                        }
                    }
                }, FloatWindowManager.getUICreatorOf(view));
            }
        });

        hideNoNotifyItem = (FVPrefItem) findViewById(R.id.v_set_hide_no_notification);
        boolean show = AppSettings2.getInstance().getBoolean("hide_icon_no_notify", false);
        // The switch is checked exactly when hide_icon_no_notify is false.
        hideNoNotifyItem.setChecked(!show);
        final FVPrefItem notiPref = (FVPrefItem) findViewById(R.id.v_notification_items_setting);
        hideNoNotifyItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Stores the inverse of the switch, passes the key to GalnoNoMainUI with a null
                // value, and then enables the notification-items row only while the stored flag is
                // false.
                AppSettings2.getInstance().setBooleanPref("hide_icon_no_notify", !b);
                GalnoNoMainUI.getInstance().sendKeyValue("hide_icon_no_notify", null);
                notiPref.setEnabled(!AppSettings2.getInstance().getBoolean("hide_icon_no_notify", false));
            }
        });

        hideNoNotifyItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click only flips the check mark. Storing the preference is left to the
                // change listener above.
                boolean isChecked = !hideNoNotifyItem.isChecked();
                hideNoNotifyItem.setChecked(isChecked);
            }
        });

        // The initial enabled state follows the same rule the change listener applies.
        notiPref.setEnabled(!AppSettings2.getInstance().getBoolean("hide_icon_no_notify", false));
        notiPref.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FVMainUIService.getInstance().showNotificationSettings();
            }
        });

        // On Q and newer the row is hidden, though its listeners stay attached.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q) {
            hideNoNotifyItem.setVisibility(GONE);
        }

        // Runs after whiteListHideItem is set, so the row gets its alpha now. refresh does not
        // touch globalHideItem, which is assigned next.
        refresh();

        globalHideItem = (FVPrefItem) findViewById(R.id.v_set_global_hide);
        globalHideItem.setTitleText(ResourceUtil.getString(R.string.action_hide) + "("
                + ResourceUtil.getString(R.string.manual) + ")");
        String displayStr = AppHideConfig.getOptionLabel(AppHideConfig.getHideOptionMode());
        globalHideItem.setDescText(displayStr);
        globalHideItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final AppHideSettingDialog appSettingDialog = new AppHideSettingDialog(FooApp.context,
                        FloatWindowManager.getUICreatorOf(FooSettingMainIcon.this));
                appSettingDialog.setGlobalRowVisible(true);
                // The stored mode is 1-based and the dialog index is 0-based. For example, mode 3
                // opens with index 2, and choosing index 0 gives globalMode 1.
                final int option = AppHideConfig.getHideOptionMode() - 1;
                appSettingDialog.showGlobalSetting(option, false);
                appSettingDialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        appSettingDialog.dismiss();
                        int globalMode = appSettingDialog.getAppMode() + 1;
                        // Confirming the unchanged mode returns early, so no label update and no
                        // openSetting call happen.
                        if (globalMode == AppHideConfig.getHideOptionMode()) return;
                        AppHideConfig.setHideOptionMode(globalMode, false);
                        String displayStr = AppHideConfig.getOptionLabel(globalMode);
                        globalHideItem.setDescText(displayStr);
                        FVMainUIService.getInstance().openSetting("global_mode_hide_option", null);
                    }
                });
                appSettingDialog.setDefaultNegativeButton();
                appSettingDialog.show();
            }
        });

        // The advanced section is shown and wired only on LOLLIPOP_MR1 and newer. Below that, its
        // rows get no listeners.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            findViewById(R.id.adv_layout).setVisibility(VISIBLE);
            {
                final FVPrefItem option = (FVPrefItem) findViewById(R.id.v_shown_on_lock_screen);
                option.setVisibility(
                        AppSettings2.getInstance().isAccEnabled() ? VISIBLE : GONE);
                option.setChecked(AppSettings2.getInstance().isLockScreenIconShown());
                option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        AppSettings2.getInstance().setLockScreenIconShown(b);
                    }
                });
                option.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The new check state comes from the stored value, not the widget, and the
                        // change listener does the storing.
                        option.setChecked(!AppSettings2.getInstance()
                                .isLockScreenIconShown());
                    }
                });
            }

            {
                final FVPrefItem option = (FVPrefItem) findViewById(R.id.v_highest_level);
                // Hidden on S and newer, though its listeners stay attached.
                option.setVisibility(AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S ? GONE : VISIBLE);
                option.setChecked(AppSettings2.getInstance().isAccEnabled());
                option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        // Stores the flag, notifies the service under icon_enable_acc_type, and
                        // shows or hides the lock-screen row to match.
                        AppSettings2.getInstance().setAccEnabled(b);
                        FVMainUIService.getInstance().openSetting("icon_enable_acc_type", null);
                        findViewById(R.id.v_shown_on_lock_screen)
                                .setVisibility(b ? VISIBLE : GONE);
                    }
                });
                option.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click negates the stored value, and the change listener above writes
                        // it back.
                        option.setChecked(!AppSettings2.getInstance().isAccEnabled());
                    }
                });
            }
        }

        aiButtonItem = (FVPrefItem) findViewById(R.id.v_show_ai_button);
        aiButtonItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view2) {
                // Uses the window of the clicked row, so the AI view opens in the same window as
                // this panel.
                FloatWindow w = FloatWindowManager.getWindowOf(view2);
                addAiButton(w, view2);
            }
        });
    }

    @Override
    public void refresh() {
        // Runs the base refresh first. The row is null until initViews assigns it, hence the null
        // check. Without permission it is drawn at 0.4 alpha.
        super.refresh();
        if (whiteListHideItem != null) {
            whiteListHideItem.setAlpha(granted ? 1.0f : 0.4f);
        }
    }

    @Override
    public void onConfigChanged(Configuration newConfig) {
        // A showing position dialog is closed on a configuration change and is not reopened. The
        // user must tap the row again.
        super.onConfigChanged(newConfig);
        if (positionDialog != null && positionDialog.isShown()) {
            positionDialog.dismiss();
        }
    }
}
