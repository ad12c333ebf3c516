/*
 * Picture-list rows in which every item gets a play logo. Directories show a padded thumbnail of
 * their own path over a folder background, with a one-line title and an optional child count.
 * FileItemAdapter.bindItem runs first, and this class then overrides its icon and title settings.
 * Tag decoration is disabled through canShowThumbnail.
 */
package fileview.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.galnono.android.fooclasses.FolderImageView;
import com.galnono.android.modules.filemgr.FileViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;

import app.item.FileItem2;
import app.util2.ViewDimens;
import image.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import loader.ImageLoadRequest;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ImageItemAdapter extends FileItemAdapter {
    private DisplayImageOptions imageOptions;

    public ImageItemAdapter(Context context) {
        super(context);
    }


    // Display options for folder thumbnails, built once and reused
    private DisplayImageOptions getImageOptions(boolean isFolder) {
        // Built on first use and shared by later folder thumbnails; bindItem only ever calls this
        // with true.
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
    protected boolean canShowThumbnail(FileItem2 item) {
        // Returning false makes FileItemAdapter.bindItemDecor return at once, so no tags are
        // drawn.
        return false;
    }

    @Override
    public void bindItem(FileViewHolder holder, FileItem2 item) {
        super.bindItem(holder, item);
        // Shown for every item here, overriding the base class, which hides it except for videos.
        holder.playLogo.setVisibility(View.VISIBLE);
        View imgLayout = holder.imgLayout;
        if (item.isDirectory2()) {
            imgLayout.setBackgroundResource(R.drawable.file_folder_pic);
        } else
            imgLayout.setBackground(null);

        if (holder.imageView instanceof FolderImageView)
            ((FolderImageView) holder.imageView).setFolderTypeIcon(null);
        if (item.isDirectory2()) {
            holder.imageView.setImageDrawable(null);
            String path = item.getPathOrDefault(null);

            ImageLoadRequest options = new ImageLoadRequest(holder.imageView, ImageLoader.thumbWidth, ImageLoader.thumbHeight);
            // A larger inset than the detail layout's 4dp.
            int padding = ViewDimens.dpToPx(7);
            imgLayout.setPadding(padding, padding, padding, padding);
            ImageLoader.loadImageWithOptions(path != null ? path : item.getIdentifier(), options, getImageOptions(item.isDirectory2()));
            // Directories leave one line for the title and show the child count below it, when one
            // is known.
            holder.textView.setLines(1);
            holder.textView.setVisibility(View.VISIBLE);

            Object childCount = item.getExtra("child_count");
            if (childCount != null) {
                holder.descText.setVisibility(View.VISIBLE);
                holder.descText.setText(childCount.toString());
            }
        } else {
            // Files undo a recycled directory row's padding and count, and get two title lines.
            imgLayout.setPadding(0, 0, 0, 0);
            holder.descText.setVisibility(View.GONE);
            holder.textView.setLines(2);
        }

    }

}
