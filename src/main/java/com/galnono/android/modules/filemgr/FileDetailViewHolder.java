/*
 * Extends the file row holder for the detailed layout, adding size, time, count and tag text, a
 * divider line and a cover image.
 */
package com.galnono.android.modules.filemgr;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.android.fooclasses.FolderImageView;

import app.util2.LocaleUtils;

import fileview.adapter.ItemTagDecorator;
import com.galnono.android.galnono.fvvideoplayer.R;


public class FileDetailViewHolder extends FileViewHolder {
    public TextView timeText;
    public TextView sizeText;
    public TextView tagText;
    public TextView countText;
    public View lineView = null;

    public View detailImgLayout;
    public ImageView coverImage;

    public FileDetailViewHolder(View view) {
        super(view);
        sizeText = (TextView) view.findViewById(R.id.foo_file_item_size);
        timeText = (TextView) view.findViewById(R.id.foo_file_item_time);
        tagText = (TextView) view.findViewById(R.id.tv_tag_text);
        countText = (TextView) view.findViewById(R.id.foo_file_item_count);
        lineView = view.findViewById(R.id.foo_file_item_line2);
        // Size and count align to the left and time to the right, and the sides flip when
        // LocaleUtils.isRtl is set.
        sizeText.setGravity(LocaleUtils.isRtl ? Gravity.RIGHT : Gravity.LEFT);
        timeText.setGravity(LocaleUtils.isRtl ? Gravity.LEFT : Gravity.RIGHT);
        countText.setGravity(LocaleUtils.isRtl ? Gravity.RIGHT : Gravity.LEFT);

        // Uses the same id as imgLayout in FileViewHolder, so both fields hold the same view.
        detailImgLayout = view.findViewById(R.id.item_img_layout);
        coverImage = (ImageView) view.findViewById(R.id.item_img_cover);

        // Replaces the decorator built by the superclass constructor with one that also drives
        // tagText.
        if (imageView instanceof FolderImageView) {
            folderImage = new ItemTagDecorator((FolderImageView) imageView, folderLogo, folderLogo2, tagText);
        }
    }

}
