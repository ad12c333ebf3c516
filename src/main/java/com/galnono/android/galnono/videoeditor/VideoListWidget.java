/*
 * Video variant of ImageListWidget. Its picker flow opens a video choice dialog and appends the
 * chosen files as DisplayItems to the adapter's items, then refreshes the adapter. A count limit
 * is enforced before anything is added. The add entry is turned off with setShowAdd(false), and
 * item clicks take no action.
 */
package com.galnono.android.galnono.videoeditor;

import app.model.FloatWindowManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialogs.VideoDialog;
import app.item.FileItem2;
import app.util2.DisplayItem;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.gif.image.ImageListWidget;
import com.galnono.android.galnono.gif.image.MediaItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class VideoListWidget extends ImageListWidget {
    public VideoListWidget(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupPicker() {
        adapter.setShowAdd(false);

        adapter.setItemListener(new MediaItemAdapter.OnItemActionListener() {
            @Override
            public void onItemClick(int index, DisplayItem item) {

            }

            @Override
            public void onAddClick() {
                // The dialog is created with the UI creator of the window that hosts this widget.
                VideoDialog dialog = new VideoDialog(getContext(), FloatWindowManager.getUICreatorOf(VideoListWidget.this));
                dialog.setTitle(ResourceUtil.getString(R.string.choose_video));
                dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<FileItem2> l = dialog.getItemList(true);
                        // An empty choice adds nothing and simply closes the dialog.
                        if (l.size() > 0) {
                            List<DisplayItem> list = adapter.getItems();
                            // When the adapter has no list yet, a new one is built and handed over
                            // by setItems below.
                            if (list == null) {
                                list = new ArrayList<>();
                            }
                            // A limit of 0 or less means unlimited. With limit 10, 7 items and 4
                            // chosen, 11 exceeds 10, so the toast shows and the dialog stays open
                            // because dismiss is skipped.
                            if (imageCountLimit > 0 && l.size() + list.size() > imageCountLimit) {
                                ToastUtils.show(ResourceUtil.getString(R.string.capture_reach_limit) + " (" + imageCountLimit + ")", Toast.LENGTH_LONG);
                                return;
                            }
                            // The chosen files are appended after the existing items, in the order
                            // the dialog returns them.
                            for (FileItem2 item : l) {
                                list.add(new DisplayItem(item));
                            }
                            adapter.setItems(list);
                            adapter.notifyDataChanged();
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

    }
}
