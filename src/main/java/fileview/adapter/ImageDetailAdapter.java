/*
 * Detail-layout rows for picture lists, where a directory shows a padded thumbnail of its own path
 * over a folder background instead of a format icon. DetailItemAdapter supplies size, time and
 * title. This class then overrides the icon state that base binding set. The constructor turns tag
 * decoration off.
 */
package fileview.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.galnono.android.fooclasses.FolderImageView;
import com.galnono.android.modules.filemgr.FileDetailViewHolder;
import com.galnono.android.modules.filemgr.FileViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;

import app.item.FileItem2;
import app.util2.ViewDimens;
import image.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import loader.ImageLoadRequest;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ImageDetailAdapter extends DetailItemAdapter {
    private DisplayImageOptions imageOptions;

    public ImageDetailAdapter(Context context) {
        super(context);
        // Makes DetailItemAdapter skip tag decoration for these rows.
        showExtraInfo = false;
    }


    // Display options for folder thumbnails, built once and reused
    private DisplayImageOptions getImageOptions(boolean isFolder) {
        // Only the directory branch of bindItem calls this, always with true, so the null branch
        // is never reached from here. The options keep thumbnails in the memory and disk caches
        // and stretch them to fit, using RGB_565 bitmaps.
        if (isFolder) {
            if (imageOptions == null)
                imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();
            return imageOptions;
        } else
            return null;
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, Object data) {
        bindItem((FileViewHolder) holder, (FileItem2)data);
    }

    @Override
    public void bindItem(FileViewHolder holder, FileItem2 item) {
        super.bindItem(holder, item);

        FileDetailViewHolder fileDetailViewHolder = (FileDetailViewHolder) holder;
        View imgLayout = fileDetailViewHolder.detailImgLayout;
        if (item.isDirectory2()) {
            imgLayout.setBackgroundResource(R.drawable.file_folder_pic);
        } else
            imgLayout.setBackground(null);

        // Base binding may have set a folder type icon. It is cleared here because the thumbnail
        // takes its place.
        if (holder.imageView instanceof FolderImageView)
            ((FolderImageView) holder.imageView).setFolderTypeIcon(null);
        if (item.isDirectory2()) {
            // Drops the format icon set by base binding so it does not show while the thumbnail
            // loads; base binding has already cancelled any earlier load on this view.
            holder.imageView.setImageDrawable(null);
            String path = item.getPathOrDefault(null);
            ImageLoadRequest options = new ImageLoadRequest(holder.imageView, ImageLoader.thumbWidth, ImageLoader.thumbHeight);
            int padding = ViewDimens.dpToPx(4);
            imgLayout.setPadding(padding, padding, padding, padding);
            ImageLoader.loadImageWithOptions(path != null ? path : item.getIdentifier(), options, getImageOptions(item.isDirectory2()));
        } else {
            // Resets padding left over from a recycled directory row.
            imgLayout.setPadding(0, 0, 0, 0);
        }
    }

}
