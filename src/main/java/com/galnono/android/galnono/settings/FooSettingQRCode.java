/*
 * Builds a settings panel for QR code options stored in `AppSettings2`: error correction level,
 * size in dp, foreground and background colours, and a logo. `initViews` fills each row's text
 * from its stored value and attaches a click handler that opens a dialog. The error, size and logo
 * dialogs write their preference here and then update the row. The colour dialog's confirm only
 * redraws the swatches from the stored values. Logo type 0 is none, 1 is the built-in icon and 2
 * is a custom picture whose identifier is stored under `qrcode_logo`. Type 2 is saved only once
 * `pickLogoImage` confirms a picture.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ocr.ocrresult.QrCodeColorDialog;
import com.galnono.android.widget.FVPrefItem;

import java.util.ArrayList;
import java.util.List;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import app.dialogs.PictureViewPage;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.qrcode.QrCodeHelper;
import app.util2.CenteredImageSpan;
import app.util2.FileTypes;
import app.util2.ImageUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.ViewDimens;
import file.filter.FileFilter;
import image.IconItem;

public class FooSettingQRCode extends AccessibilityWarningView {

    private FVPrefItem sizeItem;
    private FVPrefItem logoItem;
    private FVPrefItem errorCorrectionItem;
    private FVPrefItem colorItem;

    private boolean initialized = false;

    public FooSettingQRCode(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Maps an ErrorCorrectionLevel ordinal to its recovery percentage. Any other value gives empty text.
     */
    private String getErrorCorrectionText(int error) {
        // ZXing declares the levels in the order L, M, Q, H, so their ordinals are 0 to 3. For
        // example, a stored 1 gives "15%".
        if (error == ErrorCorrectionLevel.M.ordinal()) {
            return "15%";
        } else if (error == ErrorCorrectionLevel.L.ordinal()) {
            return "7%";
        } else if (error == ErrorCorrectionLevel.Q.ordinal()) {
            return "25%";
        } else if (error == ErrorCorrectionLevel.H.ordinal()) {
            return "30%";
        }
        return "";
    }

    private void pickLogoImage() {
        // The picker is created through the window that hosts `logoItem`.
        final PictureViewPage dialog = new PictureViewPage(context, FloatWindowManager.getUICreatorOf(logoItem));
        dialog.setTitle(ResourceUtil.getString(R.string.choose_picture));
        dialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new OnClickListener() {

            @Override
            public void onClick(View v) {
                List<FileItem2> result = dialog.getItemList(true);
                // Exactly one picked file is required. With none or several, nothing is saved and
                // the picker stays open.
                if (result == null || result.size() != 1) {
                    return;
                }
                try {
                    // The type and the identifier are written together. If either write or the
                    // icon update throws, the error is printed and the picker is still dismissed.
                    AppSettings2.getInstance().setIntPref("qrcode_logo_type", 2);
                    AppSettings2.getInstance().setStringPref("qrcode_logo", result.get(0).getIdentifier());
                    updateLogoIcon();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });
        dialog.setFilter(new FileFilter() {
            @Override
            public boolean accept(ExtraItem file) {
                // Files whose title marks them as GIF are excluded from the picker.
                return acceptFile((FileItem2) file);
            }

            public boolean acceptFile(FileItem2 file) {
                return !FileTypes.isGifFile(file.getTitle2());
            }
        });
        dialog.show();
    }

    private void showLogoTypeDialog() {
        final ChoiceDialog dialog = new ChoiceDialog(context, FloatWindowManager.getUICreatorOf(this));

        final List<IconItem> items = new ArrayList<>();
        // The ids 0, 1 and 2 equal both the list positions and the stored logo type values, which
        // the code below relies on.
        items.add(new IconItem(0, ResourceUtil.getString(R.string.action_none), 0));
        items.add(new IconItem(1, null, R.drawable.foo_icon));
        items.add(new IconItem(2, ResourceUtil.getString(R.string.customize), 0));

        // The stored type is used directly as the preselected position.
        int selected = AppSettings2.getInstance().getIntPref("qrcode_logo_type", 0);

        List<String> descs = new ArrayList<>();
        List<Object> listItems = new ArrayList<>();
        for (IconItem item : items) {
            descs.add(item.label);
            listItems.add(item.iconRes);
        }
        dialog.setChoiceItems(descs, listItems, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.dismiss();
                // Choosing custom saves nothing yet. If the picker is closed without a confirmed
                // image, the previous type stays in effect.
                if (items.get(which).id == 2) {
                    pickLogoImage();
                    return;
                }

                // The position is stored as the type, which is correct because positions equal the
                // ids for 0 and 1.
                AppSettings2.getInstance().setIntPref("qrcode_logo_type", which);
                updateLogoIcon();
            }
        });
        dialog.show();
    }


    private void updateColorDesc() {
        // Defaults are opaque black for the foreground and opaque white for the background.
        int foreColor = AppSettings2.getInstance().getIntPref("qrcode_fore_color", 0xff000000);
        int backColor = AppSettings2.getInstance().getIntPref("qrcode_back_color", 0xffffffff);
        if (AppSettings2.getInstance().getBoolean("qrcode_back_transparent", false)) {
            // The transparency flag overrides the stored background colour, and 0 is drawn as a
            // fully transparent swatch.
            backColor = 0;
        }
        String foreTitle = ResourceUtil.getString(R.string.foreground) + " : ";
        String backTitle = ResourceUtil.getString(R.string.background) + " : ";
        // The text is `foreTitle`, four tabs, `backTitle` and one tab. The swatches replace the
        // first tab after `foreTitle` and the final tab. For example, a 5-character `foreTitle`
        // puts the first swatch on index 5.
        final String desc = foreTitle + "\t\t\t\t" + backTitle + "\t";
        SpannableString spannableString = new SpannableString(desc);
        Bitmap bitmap = ImageUtils.createRingIcon(ViewDimens.dpToPx(12), foreColor, 0, ResourceUtil.getColor2(R.color.content_click_bg), 1);
        Bitmap backBitmap = ImageUtils.createRingIcon(ViewDimens.dpToPx(12), backColor, 0, ResourceUtil.getColor2(R.color.content_click_bg), 1);

        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // Bounds give each drawable its 12 dp size inside the text line.
        drawable.setBounds(0, 0, ViewDimens.dpToPx(12), ViewDimens.dpToPx(12));
        CenteredImageSpan span = new CenteredImageSpan(drawable);
        Drawable drawable2 = new BitmapDrawable(context.getResources(), backBitmap);
        drawable2.setBounds(0, 0, ViewDimens.dpToPx(12), ViewDimens.dpToPx(12));
        CenteredImageSpan span2 = new CenteredImageSpan(drawable2);

        spannableString.setSpan(span, foreTitle.length(), foreTitle.length() + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(span2, desc.length() - 1, desc.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        colorItem.setDescText(spannableString);
    }

    private void updateLogoIcon() {
        int logoType = AppSettings2.getInstance().getIntPref("qrcode_logo_type", 0);
        Bitmap bitmap = null;
        // Any type other than 1 or 2, a missing path, or a load that yields null leaves the bitmap
        // null, which shows the "none" text.
        if (logoType == 1) {
            bitmap = ResourceUtil.getBitmap(R.drawable.foo_icon);
        } else if (logoType == 2) {
            String path = AppSettings2.getInstance().getStringPref("qrcode_logo", null);
            if (path != null) {
                bitmap = QrCodeHelper.loadSquareBitmap(path, ViewDimens.dpToPx(40));
            }
        }

        logoItem.setIcon(bitmap);
        // The text is cleared when an icon is shown, so the icon alone indicates the logo.
        logoItem.setDescText(bitmap == null ? ResourceUtil.getString(R.string.action_none) : "");
    }

    public void initViews() {
        if (initialized) {
            return;
        }
        initialized = true;
        setOnClickListener(null);
        findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        errorCorrectionItem = (FVPrefItem) findViewById(R.id.v_error_correction);
        // Defaults to M, so a fresh install shows "15%".
        int errorLevel = AppSettings2.getInstance().getIntPref("qrcode_error_correct", ErrorCorrectionLevel.M.ordinal());
        errorCorrectionItem.setDescText(getErrorCorrectionText(errorLevel));

        errorCorrectionItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final ChoiceDialog dialog = new ChoiceDialog(context, FloatWindowManager.getUICreatorOf(errorCorrectionItem));
                ArrayList<String> items = new ArrayList<>();
                // The chosen position is stored as the level and read back as the selected
                // position. This order must therefore match the ErrorCorrectionLevel ordinals used by
                // getErrorCorrectionText.
                items.add(getErrorCorrectionText(ErrorCorrectionLevel.L.ordinal()));
                items.add(getErrorCorrectionText(ErrorCorrectionLevel.M.ordinal()));
                items.add(getErrorCorrectionText(ErrorCorrectionLevel.Q.ordinal()));
                items.add(getErrorCorrectionText(ErrorCorrectionLevel.H.ordinal()));

                // The stored level is used as the checked position. This works because the list
                // order matches the ordinals.
                int currentLevel = AppSettings2.getInstance().getIntPref("qrcode_error_correct", ErrorCorrectionLevel.M.ordinal());
                dialog.setSingleChoiceItems(items, currentLevel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        dialog.dismiss();
                        // The position is stored as the level. For example, picking the third
                        // entry stores 2, which is Q, shown as "25%".
                        AppSettings2.getInstance().setIntPref("qrcode_error_correct", which);
                        errorCorrectionItem.setDescText(getErrorCorrectionText(which));
                    }
                });

                dialog.show();
            }
        });

        sizeItem = (FVPrefItem) findViewById(R.id.v_size);
        // Defaults to 240 dp when nothing is stored.
        sizeItem.setDescText("" + AppSettings2.getInstance().getIntPref("qrcode_dip_size", 240));
        sizeItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String old = "" + AppSettings2.getInstance().getIntPref("qrcode_dip_size", 240);
                final EditTextDialog dialog = new EditTextDialog(FooApp.context, ResourceUtil.getString(R.string.size), old, FloatWindowManager.getUICreatorOf(sizeItem));
                dialog.setDesc("50-800");
                dialog.selectAll();
                dialog.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                dialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
                    public void onClick(View v) {
                        try {
                            String nv = dialog.getText().trim();
                            // Empty input does nothing and leaves the dialog open. Input too large
                            // for an int, such as 9999999999, throws `NumberFormatException`,
                            // which is printed, and the dialog stays open.
                            if (!TextUtils.isEmpty(nv)) {
                                int tmpV = Integer.parseInt(nv);
                                // Values outside 50 to 800 are rejected with a toast and the
                                // dialog stays open. For example, 30 is refused and 300 is saved,
                                // after which the dialog closes.
                                if (tmpV < 50 || tmpV > 800) {
                                    ToastUtils.show(R.string.region_error, Toast.LENGTH_LONG);
                                    return;
                                }
                                AppSettings2.getInstance().setIntPref("qrcode_dip_size", tmpV);
                                dialog.dismiss();
                                sizeItem.setDescText("" + tmpV);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                });

                dialog.setDefaultNegativeButton();
                dialog.show();
            }
        });

        colorItem = (FVPrefItem) findViewById(R.id.v_color);
        updateColorDesc();
        colorItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The colour dialog is created through the window that hosts `sizeItem`.
                final QrCodeColorDialog dialog = new QrCodeColorDialog(context, FloatWindowManager.getUICreatorOf(sizeItem));
                dialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
                    public void onClick(View v) {
                        // Rereads the colour and transparency preferences to redraw both swatches
                        // before the dialog closes.
                        updateColorDesc();
                        dialog.dismiss();
                    }
                });

                dialog.setDefaultNegativeButton();
                dialog.show();
            }
        });

        logoItem = (FVPrefItem) findViewById(R.id.v_logo);
        // Must run after `logoItem` is assigned, since `updateLogoIcon` sets that row's icon and
        // text.
        updateLogoIcon();
        logoItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoTypeDialog();
            }
        });


    }
}
