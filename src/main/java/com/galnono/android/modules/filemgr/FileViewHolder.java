/*
 * Looks up the shared views of a file list row by id: the play and folder logos, the progress bar,
 * the rate and description text, and the image area. When the inherited imageView is a
 * FolderImageView, it is wrapped with the two folder logos in an ItemTagDecorator kept in
 * folderImage.
 */
package com.galnono.android.modules.filemgr;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnono.android.fooclasses.FolderImageView;
import com.galnono.android.modules.fs.ui.BaseViewHolder;

import fileview.adapter.ItemTagDecorator;
import com.galnono.android.galnono.fvvideoplayer.R;


public class FileViewHolder extends BaseViewHolder {
    public ImageView playLogo;
    public ImageView folderLogo;
    public ImageView folderLogo2;

    public ProgressBar progressBar;
    public TextView rateText;
    public TextView descText;

    public ItemTagDecorator folderImage;
    public View imgLayout;

    public FileViewHolder(View view) {
        super(view);

        playLogo = (ImageView) view.findViewById(R.id.iv_play_logo);

        folderLogo = (ImageView) view.findViewById(R.id.folder_logo);
        folderLogo2 = (ImageView) view.findViewById(R.id.folder_logo2);

        progressBar = (ProgressBar) view.findViewById(R.id.pb_progress);
        rateText = (TextView) view.findViewById(R.id.tv_du_rate);
        descText = (TextView) view.findViewById(R.id.item_txt_desc);

        imgLayout = view.findViewById(R.id.item_img_layout);

        // No tag text view is passed here; for any other image view, folderImage stays null, so
        // callers must check it.
        if (imageView instanceof FolderImageView) {
            folderImage = new ItemTagDecorator((FolderImageView) imageView, folderLogo, folderLogo2, null);
        }
    }
}
