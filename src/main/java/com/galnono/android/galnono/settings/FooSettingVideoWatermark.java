/*
 * Builds the video watermark settings page. Its rows control whether the watermark appears during
 * recording, which icon it uses and its text. All three rows read and write through
 * WatermarkHelper, with 1 as the first argument of each slot-based call. Choosing the icon style
 * with id 5 opens an image picker instead of applying a built-in style. Closing the page also
 * sends onSwipe to the remote service, if one is bound. initialize() must run once before the rows
 * are used.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.GalnoNoServiceCallback;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import app.dialogs.PictureViewPage;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.util2.FileTypes;
import app.util2.ResourceUtil;
import app.util2.WatermarkHelper;

import file.filter.FileFilter;

import image.IconItem;

import java.util.ArrayList;
import java.util.List;

public class FooSettingVideoWatermark extends AccessibilityWarningView {

    private FVPrefItem showOnRecordingItem;
    private FVPrefItem watermarkIconItem;
    private FVPrefItem watermarkTextItem;

    public FooSettingVideoWatermark(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lets the user pick one non-GIF image. It saves the image as the custom icon, switches the
     * icon type to 5, and shows the new bitmap on the row.
     */
    private void showIconPicker() {
        PictureViewPage pictureView = new PictureViewPage(context, FloatWindowManager.getUICreatorOf(this));
        pictureView.setTitle(ResourceUtil.getString(R.string.choose_picture));
        pictureView.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List list = pictureView.getItemList(true);
                // Confirm does nothing unless exactly one picture is selected, so the picker stays
                // open for zero or several.
                if (list != null && list.size() == 1) {
                    try {
                        WatermarkHelper.getInstance().saveTextIcon(((FileItem2) list.get(0)).getIdentifier(), 1);
                        WatermarkHelper.getInstance().setIconType(1, 5);
                        watermarkIconItem.setIcon(WatermarkHelper.getInstance().getIconBitmap(1));
                    } catch (Exception e) {
                        // A failure while saving or loading is only logged, and the picker still
                        // closes, so the row may keep its old icon.
                        e.printStackTrace();
                    }

                    pictureView.dismiss();
                }
            }
        });
        pictureView.setFilter(new FileFilter() {
            @Override
            public boolean accept(ExtraItem item) {
                return isAcceptedFile((FileItem2) item);
            }

            public boolean isAcceptedFile(FileItem2 file) {
                // Excludes files whose title marks them as GIF; every other item passes the
                // filter.
                if (FileTypes.isGifFile(file.getTitle2())) {
                    return false;
                }
                return true;
            }
        });
        pictureView.show();
    }

    /**
     * Lists the helper's icon styles with their labels and drawables, preselecting the current one
     * by list position, which depends on IconItem equality.
     */
    private void showStyleDialog() {
        ChoiceDialog cd = new ChoiceDialog(context, FloatWindowManager.getUICreatorOf(this));

        IconItem curIcon = WatermarkHelper.getInstance().getSelectedIcon(1);
        List<IconItem> items = WatermarkHelper.getInstance().getIconItems();
        int selectIndex = items.indexOf(curIcon);

        List<String> names = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        for (IconItem icon: items) {
            names.add(icon.label);
            icons.add(icon.iconRes);
        }

        cd.setChoiceItems(names, icons, selectIndex,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cd.dismiss();
                IconItem icon = items.get(which);

                // Id 5 is the custom-picture entry: it defers to the picker, which sets the type
                // itself only after a picture is confirmed.
                if (icon.id == 5) {
                    showIconPicker();
                } else {
                    WatermarkHelper.getInstance().setIconType(1, icon.id);
                    watermarkIconItem.setIcon(WatermarkHelper.getInstance().loadIcon(icon, 1));
                }
            }
        });

        cd.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        GalnoNoServiceCallback remoteServiceInstance = FVMainUIService.getInstance().getRemoteService();
        if (remoteServiceInstance != null) {
            try {
                remoteServiceInstance.onSwipe();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean initialized = false;

    /**
     * Guarded so listeners are attached only once, however often the page is reopened.
     */
    public void initialize() {
        if (initialized)
            return;

        initialized = true;

        setOnClickListener(null);

        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        showOnRecordingItem = findViewById(R.id.show_on_recording);
        boolean showOnRecording = WatermarkHelper.isVideoWatermarkOn();
        showOnRecordingItem.setChecked(showOnRecording);
        // The stored value is applied before the listener is attached, so restoring it does not
        // write it back.
        showOnRecordingItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WatermarkHelper.setVideoWatermarkOn(isChecked);
            }
        });
        showOnRecordingItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row taps flip the stored flag rather than the visible check; the check listener
                // then saves the new value.
                boolean check = !WatermarkHelper.isVideoWatermarkOn();
                showOnRecordingItem.setChecked(check);
            }
        });

        watermarkIconItem = findViewById(R.id.watermark_icon);
        IconItem curIcon = WatermarkHelper.getInstance().getSelectedIcon(1);
        watermarkIconItem.setIcon(WatermarkHelper.getInstance().loadIcon(curIcon, 1));
        watermarkIconItem.setDescText("");
        watermarkIconItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStyleDialog();
            }
        });

        watermarkTextItem = findViewById(R.id.watermark_txt);
        watermarkTextItem.setDescText(WatermarkHelper.getInstance().getText(1));
        watermarkTextItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an editor prefilled with the current watermark text. Confirm closes it,
                // saves the entered text and shows that text on the row.
                final EditTextDialog dialog = new EditTextDialog(context, ResourceUtil.getString(R.string.txt), FloatWindowManager.getUICreatorOf(FooSettingVideoWatermark.this));
                dialog.getEditText().setText(WatermarkHelper.getInstance().getText(1));
                dialog.getEditText().setHint("Clipmark");
                dialog.setCheckValue("Clipmark");
                dialog.setDefaultNegativeButton();
                dialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        WatermarkHelper.getInstance().setWatermarkText(1, dialog.getText());
                        watermarkTextItem.setDescText(dialog.getText());
                    }
                });
                dialog.show();
            }
        });

    }
}
