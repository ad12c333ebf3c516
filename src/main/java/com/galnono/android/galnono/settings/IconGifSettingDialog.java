/*
 * Builds a dialog for choosing an animated GIF together with a loop count and a pause interval,
 * and reports the choice through OnGifSelectedListener on confirm. The constructor wires the
 * views, opens a GifDecoder for the starting path and shows its frames in the preview. Tapping the
 * preview opens a picker, and confirming there replaces the decoder and records gifPath. The
 * single gifMedia decoder is shared by the constructor, the picker and the dismiss handler: each
 * replacement releases the old one first, and closing the dialog releases whichever is current.
 * Callers set the listener and then call show().
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialogs.PictureViewPage;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.FileTypes;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import callback.DataCallback;
import callback.DismissListener2;

import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVChoiceInput;
import com.galnono.android.fooclasses.RoundedBitmapDrawable;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.utils.GifDecoder;

import file.filter.FileFilter;

import java.util.ArrayList;
import java.util.List;

public class IconGifSettingDialog {
    private StandardDialog dialog;
    /**
     * The one decoder currently feeding gifView; it stays null until a GIF opens successfully.
     */
    private GifDecoder gifMedia = null;
    private ImageView gifView;
    private View contentView;
    OnGifSelectedListener listener;
    /**
     * Set only after a GIF picked inside this dialog has opened; while null, the confirm button
     * falls back to the path given to the constructor.
     */
    private String gifPath = null;

    interface OnGifSelectedListener {
        void onGifSelected(int times, int intervalTime, String path);
    }

    public void setOnGifSelectedListener(OnGifSelectedListener l) {
        listener = l;
    }

    public IconGifSettingDialog(Context context, int times, int intervalTime, String path, TaskContext taskCtx) {
        contentView = ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_icon_gif, null);
        TextView titleText = (TextView) contentView.findViewById(R.id.tv_choose_pic);
        titleText.setText(ResourceUtil.getString(R.string.image_gif));
        gifView = (ImageView) contentView.findViewById(R.id.iv_gif);
        gifView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageChooseDialog(context, taskCtx);
            }
        });

        final FVChoiceInput loopTimesInput = (FVChoiceInput) contentView.findViewById(R.id.loop_times);
        List<String> timesList = new ArrayList<>();
        timesList.add("1");
        timesList.add("2");
        timesList.add("3");
        timesList.add("10");
        timesList.add("20");
        // Matches by string, so a times value not in the list, for example 5, gives -1 and the
        // selection falls back to index 0, the "1" entry.
        int sel = timesList.indexOf("" + times);
        if (sel < 0) sel = 0;
        loopTimesInput.setChoices(timesList, sel);

        final FVChoiceInput intervalTimeInput = (FVChoiceInput) contentView.findViewById(R.id.interval_time);
        // Interval values in milliseconds, index-aligned with the labels in textL so one selected
        // index reads both lists; for example, index 3 holds 3 * 60 * 1000 = 180000 and is paired
        // with the 3-minute label.
        final List<Integer> intervalL = new ArrayList<>();
        intervalL.add(0);
        intervalL.add(10 * 1000);
        intervalL.add(60 * 1000);
        intervalL.add(3 * 60 * 1000);
        intervalL.add(5 * 60 * 1000);
        intervalL.add(10 * 60 * 1000);
        intervalL.add(30 * 60 * 1000);
        intervalL.add(60 * 60 * 1000);
        List<String> textL = new ArrayList<>();
        textL.add(ResourceUtil.getFormattedString(R.string.time_seconds, 0));
        textL.add(ResourceUtil.getFormattedString(R.string.time_seconds, 10));
        textL.add(ResourceUtil.getFormattedString(R.string.time_minutes, 1));
        textL.add(ResourceUtil.getFormattedString(R.string.time_minutes, 3));
        textL.add(ResourceUtil.getFormattedString(R.string.time_minutes, 5));
        textL.add(ResourceUtil.getFormattedString(R.string.time_minutes, 10));
        textL.add(ResourceUtil.getFormattedString(R.string.time_minutes, 30));
        textL.add(ResourceUtil.getFormattedString(R.string.time_hours, 1));
        // indexOf boxes intervalTime and compares by value, so the preselection only matches when
        // the caller passes one of the listed millisecond values.
        intervalTimeInput.setChoices(textL, intervalL.indexOf(intervalTime));

        dialog = new StandardDialog(context, ResourceUtil.getString(R.string.image_gif), contentView, taskCtx);
        dialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // A GIF newly picked here wins. Otherwise a non-empty original path is
                    // reported, but as null when it lies under FloatIconSettings.GIF_DIR. With
                    // neither, the listener is not called, and the dialog is dismissed either way.
                    if (gifPath != null) {
                        // The loop count is parsed back from the selected label string, and the
                        // interval is read from intervalL at the same index the choice input
                        // shows.
                        listener.onGifSelected(Integer.parseInt(timesList.get(loopTimesInput.getSelectedIndex())), intervalL.get(intervalTimeInput.getSelectedIndex()), gifPath);
                    } else if (!TextUtils.isEmpty(path)) {
                        if (path.startsWith(FloatIconSettings.GIF_DIR)) {
                            listener.onGifSelected(Integer.parseInt(timesList.get(loopTimesInput.getSelectedIndex())), intervalL.get(intervalTimeInput.getSelectedIndex()), null);
                        } else {
                            listener.onGifSelected(Integer.parseInt(timesList.get(loopTimesInput.getSelectedIndex())), intervalL.get(intervalTimeInput.getSelectedIndex()), path);
                        }
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.setDefaultNegativeButton();
        dialog.setSmallBottomBtnStyle();

        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                // Frees the current decoder when the dialog closes, whether it came from the
                // constructor or from the picker.
                if (gifMedia != null)
                    gifMedia.release();
            }
        });
        if (!TextUtils.isEmpty(path)) {
            if (gifMedia != null) {
                gifMedia.release();
            }
            // When open gives null, no frame listener is attached, and gifPath stays null.
            gifMedia = GifDecoder.open(path, false, 0);
            if (gifMedia != null) {
                loadGif(gifMedia);
            }
        }
    }

    public void show() {
        dialog.show();
    }

    /**
     * Styles the preview and subscribes to decoded frames: each non-null Bitmap delivered to
     * onData replaces the preview image, wrapped in a RoundedBitmapDrawable built with 40 dp
     * converted to pixels. Both callers invoke this only after a successful open, and the listener
     * is attached before restart() is called.
     */
    private void loadGif(GifDecoder gifDecoder) {
        gifView.setBackgroundResource(R.drawable.gif_bg);
        gifView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        gifDecoder.setListener(new DataCallback() {
            @Override
            public void onData(Object key, Object data) {
                Bitmap bmp = (Bitmap) data;
                if (bmp != null) {
                    gifView.setImageDrawable(new RoundedBitmapDrawable(bmp, ViewDimens.dpToPx(40)));
                }
            }
        });
        gifDecoder.restart();
    }

    /**
     * Opens a picture browser that is filtered to GIF items. Its confirm button acts only when
     * exactly one item is selected; with zero or several selected, the page stays open.
     */
    private void showImageChooseDialog(Context context, TaskContext taskCtx) {
        PictureViewPage page = new PictureViewPage(context, taskCtx);
        page.setTitle(ResourceUtil.getString(R.string.choose_picture) + " (" + ResourceUtil.getString(R.string.image_gif) + ")");
        page.setFilter(new FileFilter() {
            @Override
            public boolean accept(ExtraItem file) {
                return isGifItem((FileItem2) file);
            }

            public boolean isGifItem(FileItem2 item) {
                return FileTypes.isGifFile(item.getTitle2());
            }
        });
        final PictureViewPage t_page = page;
        page.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<FileItem2> fileItems = t_page.getItemList(true);
                if (fileItems != null && fileItems.size() == 1) {
                    try {
                        // Releases the current decoder before opening the picked file, so the
                        // previous GIF stops even if the new one fails to open.
                        if (gifMedia != null) {
                            gifMedia.release();
                        }
                        gifMedia = GifDecoder.open(fileItems.get(0).getIdentifier(), false, 0);
                        // Cleared before the open result is known, so a failed open leaves no
                        // stale pick, and confirming then falls back to the constructor path.
                        gifPath = null;
                        if (gifMedia != null) {
                            gifPath = fileItems.get(0).getIdentifier();
                            loadGif(gifMedia);
                        }
                    } catch (Exception e) {
                        // Errors are only logged; the page is still dismissed below.
                        try {
                            LogUtil.logErrorThrowable(FloatIconSettings.class.getName(), "IconGifSettingDialog showImageChooseDialog", e);
                        } catch (Exception e2) {
                            LogUtil.logErrorThrowable(FloatIconSettings.class.getName(), "showCustomDialog", e2);
                        }

                    }
                    t_page.dismiss();
                }
            }
        });
        page.show();
    }

}
