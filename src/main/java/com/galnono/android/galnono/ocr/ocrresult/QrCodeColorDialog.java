/*
 * Lets the user pick the QR code's foreground and background colours and switch the background to
 * transparent, saving each choice in AppSettings2 under "qrcode_fore_color", "qrcode_back_color"
 * and "qrcode_back_transparent". Each colour swatch opens a ColorSizeDialog. Confirming a valid
 * colour saves it and redraws the swatch as a ring icon. The transparent toggle flips a field,
 * saves it and calls updateViews, which greys out and disables the background swatch while
 * transparency is on.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.ImageUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ColorSizeDialog;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

public class QrCodeColorDialog extends StandardDialog {

    private ImageView backColorView;
    /**
     * Swatch edge length in pixels, 24 dp converted once when the dialog is built; every ring icon
     * for both swatches is drawn at this size.
     */
    private int iconSize = ViewDimens.dpToPx(24);

    private ImageView transparentIcon;
    /**
     * Mirrors the saved "qrcode_back_transparent" flag; the constructor reloads it from settings
     * and each tap on the transparent row flips it.
     */
    private boolean transparent = false;

    public QrCodeColorDialog(Context context, TaskContext taskContext) {
        super(context, ResourceUtil.getString(R.string.color), taskContext);

        final View body = ThemeLayoutInflater.from(context).inflate(R.layout.qrcode_color_dialog, null);
        setBodyView(body);

        ImageView foreColorView = (ImageView) body.findViewById(R.id.foreground_color);
        // Black is used when no foreground colour has been saved yet.
        final int foreColor = AppSettings2.getInstance().getIntPref("qrcode_fore_color", Color.BLACK);
        foreColorView.setImageBitmap(ImageUtils.createRingIcon(iconSize, foreColor, 0, ResourceUtil.getColor2(R.color.content_click_bg), 1));
        foreColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorSizeDialog d = new ColorSizeDialog(FooApp.context, ResourceUtil.getString(R.string.color), taskContext);
                // Hides the demo and the seek bars so the picker only edits the colour value.
                d.setDemoVisible(false);
                d.setSeekBarsVisible(false);

                d.setColor(foreColor);
                d.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An invalid entry shows a toast and returns early, so the picker stays
                        // open and nothing is saved.
                        if (!d.isColorValid()) {
                            ToastUtils.show(R.string.format_error, Toast.LENGTH_LONG);
                            return;
                        }
                        // The saved value includes the alpha channel, so a translucent colour
                        // keeps its transparency.
                        int color = d.getColorWithAlpha();
                        AppSettings2.getInstance().setIntPref("qrcode_fore_color", color);
                        d.dismiss();
                        // The swatch is redrawn from the confirmed colour so it matches the saved
                        // setting without reopening the dialog.
                        Bitmap b1 = ImageUtils.createRingIcon(iconSize, color, 0, ResourceUtil.getColor2(R.color.content_click_bg), 1);
                        foreColorView.setImageBitmap(b1);
                    }
                });
                d.setDefaultNegativeButton();
                d.show();
            }
        });

        backColorView = (ImageView) body.findViewById(R.id.background_color);
        // White is used when no background colour has been saved yet.
        final int backColor = AppSettings2.getInstance().getIntPref("qrcode_back_color", Color.WHITE);
        backColorView.setImageBitmap(ImageUtils.createRingIcon(iconSize, backColor, 0, ResourceUtil.getColor2(R.color.content_click_bg), 1));
        backColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorSizeDialog d = new ColorSizeDialog(FooApp.context, ResourceUtil.getString(R.string.color), taskContext);
                d.setDemoVisible(false);
                d.setSeekBarsVisible(false);

                d.setColor(backColor);
                d.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!d.isColorValid()) {
                            ToastUtils.show(R.string.format_error, Toast.LENGTH_LONG);
                            return;
                        }
                        int color = d.getColorWithAlpha();
                        AppSettings2.getInstance().setIntPref("qrcode_back_color", color);
                        d.dismiss();
                        Bitmap b1 = ImageUtils.createRingIcon(iconSize, color, 0, ResourceUtil.getColor2(R.color.content_click_bg), 1);
                        backColorView.setImageBitmap(b1);
                    }
                });
                d.setDefaultNegativeButton();
                d.show();
            }
        });

        transparentIcon = (ImageView) body.findViewById(R.id.back_transparent);
        // The click target is the whole transparent row, not just the checkbox icon, so a tap
        // anywhere on the row toggles and saves the flag.
        body.findViewById(R.id.transparent_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transparent = !transparent;
                AppSettings2.getInstance().setBooleanPref("qrcode_back_transparent", transparent);
                updateViews();
            }
        });
        TextView tt = (TextView)body.findViewById(R.id.transparent_tv);
        // The label is joined from two localized strings with StoragePaths.separator between them.
        tt.setText(ResourceUtil.getString(R.string.action_disable) + StoragePaths.separator + ResourceUtil.getString(R.string.background));

        // This must come after both views are looked up, because updateViews touches
        // transparentIcon and backColorView; calling it earlier would dereference nulls.
        transparent = AppSettings2.getInstance().getBoolean("qrcode_back_transparent", false);
        updateViews();
    }

    /**
     * While transparent, the background swatch is half faded and disabled so its colour picker
     * cannot open. Turning transparency off restores full opacity and clicks.
     */
    private void updateViews() {
        if (transparent) {
            transparentIcon.setImageResource(R.drawable.checkbox_selected);
            backColorView.setAlpha(0.5f);
            backColorView.setEnabled(false);
        } else {
            transparentIcon.setImageResource(R.drawable.checkbox_unselected);
            backColorView.setAlpha(1f);
            backColorView.setEnabled(true);
        }
    }

}
