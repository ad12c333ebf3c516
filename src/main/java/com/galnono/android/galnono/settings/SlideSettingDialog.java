/*
 * Builds a slideshow settings dialog where the user assembles a list of images and picks how long
 * each stays on screen, then reports both through OnSlideConfirmListener. The constructor fills an
 * ImageListWidget from the given FileItem2 list and preselects the interval. The confirm button
 * refuses to close the dialog until at least two images are present.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.item.FileItem2;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.DisplayItem;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import callback.DismissListener2;

import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVChoiceInput;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.gif.image.ImageListWidget;

import java.util.ArrayList;
import java.util.List;

public class SlideSettingDialog {
    private StandardDialog dialog;
    private View contentView;
    OnSlideConfirmListener listener;
    /**
     * Passed to the image list widget as its image count limit.
     */
    private final int imageCountLimit = 50;

    interface OnSlideConfirmListener {
        void onConfirm(int intervalTime, List<DisplayItem> images);
    }

    public void setOnConfirmListener(OnSlideConfirmListener l) {
        listener = l;
    }

    public SlideSettingDialog(Context context, int time, List<FileItem2> paths, TaskContext taskCtx) {
        LayoutInflater inflater = ThemeLayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.foo_setting_icon_slide, null);
        final ImageListWidget listWidget = contentView.findViewById(R.id.image_list_widget);
        listWidget.setup(taskCtx, false, false);
        listWidget.setImageCountLimit(imageCountLimit);
        listWidget.setDriverWidth(ViewDimens.dpToPx(8));
        // A null paths list is passed on to the widget as null data, not as an empty list.
        List<DisplayItem> data = null;
        if (paths != null) {
            data = new ArrayList<DisplayItem>();
            for (FileItem2 item : paths) {
                data.add(new DisplayItem(item));
            }
        }
        listWidget.setData(data);

        final TextView titleText = (TextView) contentView.findViewById(R.id.tv_choose_pic);
        // The "( 2+ )" suffix states the two-image minimum that the confirm button enforces by
        // recoloring this title.
        titleText.setText(ResourceUtil.getString(R.string.choose_picture) + " ( 2+ )");

        final FVChoiceInput intervalTimeInput = (FVChoiceInput) contentView.findViewById(R.id.interval_time);
        // Milliseconds, index-aligned with textL; the largest entry, 7 * 24 * 60 * 60 * 1000 =
        // 604800000, still fits in an int.
        final List<Integer> intervalL = new ArrayList<>();
        intervalL.add(10 * 1000);
        intervalL.add(60 * 1000);
        intervalL.add(3 * 60 * 1000);
        intervalL.add(5 * 60 * 1000);
        intervalL.add(10 * 60 * 1000);
        intervalL.add(30 * 60 * 1000);
        intervalL.add(60 * 60 * 1000);
        intervalL.add(12 * 60 * 60 * 1000);
        intervalL.add(24 * 60 * 60 * 1000);
        intervalL.add(7 * 24 * 60 * 60 * 1000);
        List<String> textL = new ArrayList<>();
        textL.add(ResourceUtil.getFormattedString(R.string.time_seconds, 10));
        textL.add(ResourceUtil.getFormattedString(R.string.time_minutes, 1));
        textL.add(ResourceUtil.getFormattedString(R.string.time_minutes, 3));
        textL.add(ResourceUtil.getFormattedString(R.string.time_minutes, 5));
        textL.add(ResourceUtil.getFormattedString(R.string.time_minutes, 10));
        textL.add(ResourceUtil.getFormattedString(R.string.time_minutes, 30));
        textL.add(ResourceUtil.getFormattedString(R.string.time_hours, 1));
        textL.add(ResourceUtil.getFormattedString(R.string.time_hours, 12));
        textL.add(ResourceUtil.getFormattedString(R.string.time_days, 1));
        textL.add(ResourceUtil.getFormattedString(R.string.time_days, 7));
        // A time that is not among these values gives index -1 from indexOf, which is handed to
        // setChoices unchanged.
        intervalTimeInput.setChoices(textL, intervalL.indexOf(time));
        dialog = new StandardDialog(context, ResourceUtil.getString(R.string.action_slide), contentView, taskCtx);
        dialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<DisplayItem> data = listWidget.getData();
                // With fewer than two images, or none at all, the title turns the warning color
                // and the dialog stays open without reporting anything.
                if (data == null || data.size() < 2) {
                    titleText.setTextColor(ResourceUtil.getColor2(R.color.text_warning));
                    return;
                }
                if (listener != null) {
                    // getData() is read again here, so the listener receives the widget's list as
                    // returned at confirm time.
                    listener.onConfirm(intervalL.get(intervalTimeInput.getSelectedIndex()), listWidget.getData());
                }
                dialog.dismiss();
            }
        });
        dialog.setDefaultNegativeButton();
        dialog.setSmallBottomBtnStyle();

        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
            }
        });
    }

    public void show() {
        dialog.show();
    }

}
