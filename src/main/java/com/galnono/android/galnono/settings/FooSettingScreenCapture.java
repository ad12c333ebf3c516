/*
 * Builds the screen-capture settings panel shown in a floating window, binding each preference row
 * to a value kept in AppSettings2. initViews must run first; it looks up every row, shows its
 * stored value, and attaches listeners that write changes back and refresh the row's text. Choice
 * rows open a ChoiceDialog, or a path picker for the save folder, and their callbacks store the
 * pick and update the row. Choosing online OCR passes through a privacy dialog, and the two dialog
 * fields let that dialog close the OCR-type dialog too. refresh dims the auto-grant row while the
 * inherited granted flag is false.
 */
package com.galnono.android.galnono.settings;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.ShowWebClickListener;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.gesture.LangSelectDialog;
import com.galnono.android.widget.FVPrefItem;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.PathPickerDialog2;

import app.ocr.BaiduOcrEngine;
import app.theme.ThemeLayoutInflater;
import app.util2.PathUtils2;
import util.ClickableLinkSpan;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;

import app.model.FloatWindowManager;

/**
 * Screen-capture settings view; its inherited granted flag, requestPermission and refresh drive
 * the auto-grant row.
 */
public class FooSettingScreenCapture extends AccessibilityWarningView {
    private FVPrefItem autoGrantItem;
    private FVPrefItem autoStitchItem;
    private FVPrefItem maxResolutionItem;
    private FVPrefItem ocrLanguagesItem;
    private FVPrefItem ocrTypeItem;
    private FVPrefItem saveLocationItem;
    private FVPrefItem formatItem;
    /**
     * Set by the first initViews call so rows are looked up and listeners attached only once.
     */
    private boolean initialized = false;
    /**
     * Rebuilt on each showPrivacyDialog call; its link and button listeners dismiss whichever
     * instance the field holds at click time.
     */
    private MessageDialog privacyDialog;
    /**
     * Holds the last OCR-type dialog shown, so the privacy dialog's callbacks can close it along
     * with itself.
     */
    private ChoiceDialog ocrTypeDialog;
    private FVPrefItem watermarkItem;
    private FVPrefItem baiduOcrLangItem;
    private FVPrefItem autoSaveItem;
    private FVPrefItem keepFloatIconItem;
    private FVPrefItem keepNotificationItem;
    private FVPrefItem accessibilityItem;

    public FooSettingScreenCapture(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Maps a stored long-screenshot resolution level to a label: 0 gives the localized "original"
     * string, and any other value, such as the default 1, gives "720P".
     */
    private String resolutionName(int level) {
        if (level == 0)
            return ResourceUtil.getString(R.string.original);
        else
            return "720P";
    }

    /**
     * Lists every entry of BaiduOcrEngine.LANGUAGES, where column 0 is the label and column 1 is
     * the stored code. The entry whose code matches the saved setting is pre-checked.
     */
    private void showBaiduLanguageDialog() {
        ChoiceDialog d = new ChoiceDialog(FooApp.context,
                FloatWindowManager.getUICreatorOf(this));
        List<String> labels = new ArrayList<>();
        // Stays 0 when no code matches the saved language, so the first entry is checked; if
        // several codes matched, the last match would win.
        int currentIndex = 0;
        String currentLang = AppSettings2.getInstance().getBaiduOcrLang();
        for (int i = 0; i < BaiduOcrEngine.LANGUAGES.length; i++) {
            labels.add(BaiduOcrEngine.LANGUAGES[i][0]);
            if (currentLang.equals(BaiduOcrEngine.LANGUAGES[i][1])) {
                currentIndex = i;
            }
        }
        d.setSingleChoiceItems(labels, currentIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the code but shows the label, both taken from the same row, so
                        // the setting and the row text stay in step.
                        AppSettings2.getInstance()
                                .setBaiduOcrLang(
                                        BaiduOcrEngine.LANGUAGES[which][1]);
                        baiduOcrLangItem
                                .setDescText(
                                        BaiduOcrEngine.LANGUAGES[which][0]);
                    }
                });
        d.show();
    }

    /**
     * Shows a notice about using an online service for image recognition, ending in a link to the
     * given privacy page. Cancel only closes this dialog; confirm switches OCR to online.
     */
    private void showPrivacyDialog(final String engineName, final String privacyUrl) {
        String text1 = ResourceUtil.getFormattedString(
                R.string.msg_service_access, engineName, ResourceUtil.getString(R.string.search_engine_type_image), engineName, engineName);
        String text2 = ResourceUtil.getString(R.string.setting_privacy_statement);

        // The span range below is built from text1's length and this combined length. For example,
        // with text1 of 10 characters and text2 of 5, the total is 16 and the link covers offsets
        // 10 to 16, that is the joining space plus text2.
        String text = text1 + " " + text2;

        SpannableString spanableInfo = new SpannableString(text1 + " " + text2);
        ClickableLinkSpan clickableSpan = new ShowWebClickListener(privacyUrl);
        // Following the link also closes both dialogs, so the OCR type stays unchanged unless the
        // user reopens the dialog and confirms.
        clickableSpan.setClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ocrTypeDialog.dismiss();
                privacyDialog.dismiss();
            }
        });
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the link from spreading to text typed at either edge of
        // the range.
        spanableInfo.setSpan(clickableSpan, text1.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacyDialog = new MessageDialog(
                getContext(),
                ResourceUtil.getString(R.string.action_hint), null,
                FloatWindowManager.getUICreatorOf(this));
        privacyDialog.setMessage(spanableInfo);
        // Without LinkMovementMethod the clickable span would not react to taps in the message
        // text.
        privacyDialog.setMessageMovementMethod(LinkMovementMethod.getInstance());
        privacyDialog.setNegativeButton(R.string.button_cancel,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        privacyDialog.dismiss();
                    }
                });
        privacyDialog.setPositiveButton(R.string.button_confirm,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ocrTypeDialog is set by the OCR-type row's click handler before any item
                        // can be picked, so it is not null when this runs.
                        ocrTypeDialog.dismiss();
                        privacyDialog.dismiss();
                        ocrTypeItem.setDescText(ResourceUtil.getString(R.string.online));
                        // Online OCR is stored as 2, not 1; the row text and the language-row
                        // check treat 0 as local.
                        AppSettings2.getInstance().setOcrType(2);
                        baiduOcrLangItem.setVisibility(VISIBLE);
                    }
                });
        privacyDialog.show();

    }

    /**
     * Opens a folder picker at the saved screenshot folder, or at the default folder when the
     * saved path is not found.
     */
    private void showSaveLocationDialog() {
        String oldPath = AppSettings2.getInstance().getStringPref("s_shot_location", PathUtils2.getDefaultSaveDir());
        boolean isInternal = true;
        // When the saved folder is missing, the picker starts at the default folder and the last
        // flag passed to it becomes false instead of true.
        if (PathUtils2.findFile(oldPath) == null) {
            // old path not exist, use default path
            LogUtil.logErrorForce("FooSettingScreenCapture", "old path not exist " + oldPath);
            oldPath = PathUtils2.getDefaultSaveDir();
            isInternal = false;
        }
        PathPickerDialog2.openDialog(ResourceUtil.getString(R.string.setting_def_save_location), oldPath,
                new PathPickerDialog2.PathResultCallback() {
                    @Override
                    public void onResult(String newPath) {
                        // Only the picker's result is saved; the fallback path above is never
                        // written back unless the user picks it.
                        AppSettings2.getInstance().setStringPref("s_shot_location", newPath);
                        saveLocationItem
                                .setDescText(ResourceUtil.getString(R.string.current) + ": " + newPath);

                    }
                }, false, FloatWindowManager.getUICreatorOf(this), true, isInternal);
    }

    /**
     * Offers the two screenshot formats, pre-checking the one now stored; a stored value other
     * than "JPEG" or "PNG" gives index -1.
     */
    private void showFormatDialog() {
        ChoiceDialog d = new ChoiceDialog(context,
                FloatWindowManager.getUICreatorOf(this));
        final ArrayList<String> formats = new ArrayList<String>();
        formats.add("JPEG");
        formats.add("PNG");
        int index = formats.indexOf(AppSettings2.getInstance().getScreenshotFormat());
        d.setSingleChoiceItems(formats, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes before the choice is saved and shown, so the pick is applied
                // in one tap.
                d.dismiss();
                AppSettings2.getInstance().setScreenshotFormat(formats.get(which));
                formatItem
                        .setDescText(formats.get(which));
            }
        });
        d.show();
    }

    /**
     * Runs once, guarded by initialized: it binds each row to its preference key and default, then
     * calls refresh and finally hides rows for the lite build.
     */
    public void initViews() {
        if (initialized) return;

        initialized = true;

        // Clears any click listener set on this view itself; the rows get their own listeners
        // below.
        setOnClickListener(null);

        findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FooSettingScreenCapture.this.dismiss();
            }
        });

        formatItem = findViewById(R.id.v_set_screenshot_format);
        formatItem.setDescText(AppSettings2.getInstance().getScreenshotFormat());
        formatItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFormatDialog();
            }
        });

        saveLocationItem = findViewById(R.id.v_image_save_location);
        saveLocationItem
                .setDescText(ResourceUtil.getString(R.string.current) + ": " + AppSettings2.getInstance().getStringPref("s_shot_location", PathUtils2.getDefaultSaveDir()));
        saveLocationItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaveLocationDialog();
            }
        });


        autoGrantItem = findViewById(R.id.v_auto_grant_screen_capture);
        // Defaults to on when the key has never been written.
        autoGrantItem.setChecked(AppSettings2.getInstance().getBoolean("auto_grant_screen_capture", true));
        // Each change is saved first, then a permission request starts if the permission is still
        // missing, whichever way the switch moved.
        autoGrantItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("auto_grant_screen_capture", isChecked);
                if (!granted) {
                    requestPermission();
                }
            }
        });
        autoGrantItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission, a tap only starts the request and leaves the switch as
                // it is.
                if (!granted) {
                    requestPermission();
                    return;
                }
                // The new value is flipped from the stored preference, not from the widget; saving
                // it is left to the checked-change listener above.
                boolean newValue = !AppSettings2.getInstance().getBoolean("auto_grant_screen_capture", true);
                autoGrantItem.setChecked(newValue);
            }
        });

        autoStitchItem = (FVPrefItem) findViewById(R.id.v_auto_stitch_long_screenshot);
        // The row is hidden straight away, yet its switch and listeners are still wired to the
        // stored value.
        autoStitchItem.setVisibility(GONE);

        autoStitchItem.setChecked(AppSettings2.getInstance().getBoolean("auto_stitch_screen_capture", true));
        autoStitchItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("auto_stitch_screen_capture", isChecked);
            }
        });
        autoStitchItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newValue = !AppSettings2.getInstance().getBoolean("auto_stitch_screen_capture", true);
                autoStitchItem.setChecked(newValue);
            }
        });

        maxResolutionItem = (FVPrefItem) findViewById(R.id.v_long_screenshot_max_resolution);
        maxResolutionItem.setTitleText(ResourceUtil.getString(R.string.setting_max_resolution) + "(" + ResourceUtil.getString(R.string.long_screenshot) + ")");
        // The stored level defaults to 1, so an unset value shows "720P".
        maxResolutionItem.setDescText(resolutionName(AppSettings2.getInstance().getIntPref("long_screen_capture_max_reso", 1)));
        maxResolutionItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final ChoiceDialog d = new ChoiceDialog(FooApp.context,
                        FloatWindowManager.getUICreatorOf(FooSettingScreenCapture.this));
                final List<String> list = new ArrayList<>();
                list.add(ResourceUtil.getString(R.string.original));
                list.add("720P");
                // The stored level is used directly as the checked index, so levels 0 and 1 match
                // the two list entries in order.
                int reso = AppSettings2.getInstance().getIntPref("long_screen_capture_max_reso", 1);
                d.setSingleChoiceItems(list, reso, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        maxResolutionItem.setDescText(resolutionName(which));
                        // Saves the index picked, keeping the meaning used by resolutionName: 0 is
                        // original, 1 is 720P.
                        AppSettings2.getInstance().setIntPref("long_screen_capture_max_reso", which);
                        d.dismiss();
                    }
                });
                d.show();
            }
        });

        ocrLanguagesItem = (FVPrefItem) findViewById(R.id.v_set_ocr_languages);
        ocrLanguagesItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.CENTER;
                // The language dialog handles the choice itself; this row shows no description
                // text of its own.
                LangSelectDialog d = new LangSelectDialog(context, FloatWindowManager.getUICreatorOf(FooSettingScreenCapture.this));
                d.show();
            }
        });

        ocrTypeItem = (FVPrefItem) findViewById(R.id.v_set_ocr_type);
        // This value, read once here, also decides later whether the language row starts visible.
        int ocrType = AppSettings2.getInstance().getOcrType();
        ocrTypeItem.setDescText(ocrType == 0 ? ResourceUtil.getString(R.string.local) : ResourceUtil.getString(R.string.online));
        ocrTypeItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ChoiceDialog d = new ChoiceDialog(FooApp.context,
                        FloatWindowManager.getUICreatorOf(FooSettingScreenCapture.this));

                List<String> list = new ArrayList<>();
                list.add(ResourceUtil.getString(R.string.local));
                list.add(ResourceUtil.getString(R.string.online));

                // Any non-zero stored type pre-checks the second entry, so both 1 and 2 show as
                // online.
                final int ocrType = AppSettings2.getInstance().getOcrType();

                // Picking the second entry is handed to the privacy dialog and reported as not
                // selectable, so online OCR is stored only after the user confirms there.
                d.setItemClickInterceptor(new ChoiceDialog.ItemClickInterceptor() {
                    @Override
                    public boolean canSelect(int which, Object value) {
                        // The service name shown in the notice, and the page its link opens,
                        // follow the device locale.
                        if (which == 1) {
                            String privacyUrl;
                            String engineName;
                            if (LocaleUtils.isChineseLocale()) {
                                engineName = ResourceUtil.getString(R.string.search_engine_baidu);
                                privacyUrl = "https://www.baidu.com/duty/yinsiquan-policy.html";
                            } else {
                                engineName = ResourceUtil.getString(R.string.search_engine_google);
                                privacyUrl = "https://www.google.com/intl/en/policies/privacy/";
                            }
                            showPrivacyDialog(engineName, privacyUrl);
                            return false;
                        }
                        return true;
                    }
                });


                d.setSingleChoiceItems(list, ocrType == 0 ? 0 : 1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses the field rather than d; the field is assigned right after
                                // show, before the user can pick an item.
                                ocrTypeDialog.dismiss();
                                ocrTypeItem.setDescText(ResourceUtil.getString(which == 0 ? R.string.local : R.string.online));
                                // Maps the picked index to the stored codes: 0 stays 0, and 1
                                // becomes 2.
                                AppSettings2.getInstance().setOcrType(which == 0 ? 0 : 2);
                                baiduOcrLangItem.setVisibility(which == 0 ? GONE : VISIBLE);
                            }
                        });
                d.show();
                // Kept so the item callback and the privacy dialog can close this dialog later.
                ocrTypeDialog = d;
            }
        });

        baiduOcrLangItem = (FVPrefItem) findViewById(R.id.v_set_baidu_ocr_lang);
        baiduOcrLangItem.setDescText(BaiduOcrEngine.getLanguageLabel());
        // Starts visible only when online OCR is stored and the locale is Chinese; otherwise it
        // stays hidden until online OCR is chosen.
        if (ocrType == 2 && LocaleUtils.isChineseLocale()) {
            baiduOcrLangItem.setVisibility(VISIBLE);
        } else {
            baiduOcrLangItem.setVisibility(GONE);
        }
        baiduOcrLangItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showBaiduLanguageDialog();
            }
        });

        View button = findViewById(R.id.v_gif);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inflates the GIF settings screen through the themed inflater, calls init, then
                // attaches it to the floating window that holds the tapped view.
                FooSettingGif view = (FooSettingGif) ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_gif, null);
                view.init();
                FloatWindowManager.getWindowOf(v).attachInternalUI(view, v);
            }
        });

        watermarkItem = (FVPrefItem) findViewById(R.id.v_watermark);
        watermarkItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the watermark settings the same way as the GIF screen: inflate, init, then
                // attach to the tapped view's window.
                FooSettingImageWatermark view = (FooSettingImageWatermark) ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_image_watermark, null);
                view.init();
                FloatWindowManager.getWindowOf(v).attachInternalUI(view, v);
            }
        });

        autoSaveItem = (FVPrefItem) findViewById(R.id.v_auto_save_screenshot);
        // Auto-save defaults to off; as with the other toggles, a tap flips the stored value and
        // the checked-change listener saves it.
        autoSaveItem.setChecked(AppSettings2.getInstance().getBoolean("auto_save_screen_capture", false));
        autoSaveItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("auto_save_screen_capture", isChecked);
            }
        });
        autoSaveItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newValue = !AppSettings2.getInstance().getBoolean("auto_save_screen_capture", false);
                autoSaveItem.setChecked(newValue);
            }
        });

        keepFloatIconItem = findViewById(R.id.v_keep_float_icon);
        // Keeping the floating icon during capture defaults to off.
        keepFloatIconItem.setChecked(AppSettings2.getInstance().getBoolean("screen_capture_keep_icon", false));
        keepFloatIconItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("screen_capture_keep_icon", isChecked);
            }
        });
        keepFloatIconItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newValue = !AppSettings2.getInstance().getBoolean("screen_capture_keep_icon", false);
                keepFloatIconItem.setChecked(newValue);
            }
        });

        accessibilityItem = findViewById(R.id.v_accessibility_screenshot);
        // Capture through the accessibility service defaults to on, unlike the other optional
        // toggles.
        accessibilityItem.setChecked(AppSettings2.getInstance().getBoolean("screen_capture_accessibility", true));
        accessibilityItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("screen_capture_accessibility", isChecked);
            }
        });
        accessibilityItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newValue = !AppSettings2.getInstance().getBoolean("screen_capture_accessibility", true);
                accessibilityItem.setChecked(newValue);
            }
        });
        // Shown only on Android 12 (API S) or later; on older systems the stored value remains but
        // cannot be changed here.
        accessibilityItem.setVisibility(AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S ? VISIBLE : GONE);

        keepNotificationItem = findViewById(R.id.v_keep_notification_bar);
        // Keeping the notification bar during capture defaults to off.
        keepNotificationItem.setChecked(AppSettings2.getInstance().getBoolean("screen_capture_keep_noti_bar", false));
        keepNotificationItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("screen_capture_keep_noti_bar", isChecked);
            }
        });
        keepNotificationItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newValue = !AppSettings2.getInstance().getBoolean("screen_capture_keep_noti_bar", false);
                keepNotificationItem.setChecked(newValue);
            }
        });

        TextView title = findViewById(R.id.screenshot_group_title);
        // The two strings are joined with no separator, so any spacing must come from the string
        // resources.
        title.setText(ResourceUtil.getString(R.string.menu_fullscreen) + ResourceUtil.getString(R.string.screenshot));

        // Called after every row exists, so the auto-grant row gets its alpha for the current
        // permission state.
        refresh();

        // The lite build hides the stitch, resolution, GIF and every OCR row after setup,
        // overriding the visibility chosen earlier, such as the language row made visible for
        // online OCR.
        if (FooApp.isFvLite) {
            autoStitchItem.setVisibility(GONE);
            maxResolutionItem.setVisibility(GONE);
            findViewById(R.id.v_gif).setVisibility(GONE);
            findViewById(R.id.auto_ocr_title).setVisibility(GONE);
            ocrTypeItem.setVisibility(GONE);
            ocrLanguagesItem.setVisibility(GONE);
            baiduOcrLangItem.setVisibility(GONE);
        }
    }

    /**
     * Updates state through the parent, then dims the auto-grant row to 40 percent opacity when
     * the permission is missing. The null check covers calls made before initViews has looked up
     * the row.
     */
    @Override
    public void refresh() {
        super.refresh();
        if (autoGrantItem != null) {
            autoGrantItem.setAlpha(granted ? 1.0f : 0.4f);
        }
    }
}
