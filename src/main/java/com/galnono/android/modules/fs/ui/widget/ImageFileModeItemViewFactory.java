/*
 * Builds and binds grid cells for picture browsing. createItemView inflates the picture item
 * layout, createViewHolder wraps it in a PicViewHolder, and bindViewHolder casts the data to
 * FileItem2 and hands it to bindItem. bindItem sets the caption and the folder or picture
 * background and padding, then starts an image load at thumbnail size. Display options for folders
 * and for pictures are each built on first use and reused afterwards. setSelectable and
 * setItemClickListener change how captions appear on later binds.
 */
package com.galnono.android.modules.fs.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.GroupViewHolder;

import app.album.AlbumItem;
import app.browser.ItemViewFactory;
import app.grouping.Grouper;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import app.item.FileItem2;
import app.theme.ThemeLayoutInflater;
import app.util2.ViewDimens;
import fileview.adapter.TextFormatter;
import image.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import loader.ImageLoadRequest;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ImageFileModeItemViewFactory implements ItemViewFactory {

    protected Context context;

    private TextFormatter titleFormatter;

    private int folderColor;

    /**
     * When false, captions show only on directory cells.
     */
    private boolean selectable = false;

    public ImageFileModeItemViewFactory(Context context) {
        super();
        this.context = context;
        folderColor = Color.parseColor("#fbc02d");
    }

    @Override
    public void bindViewHolder(BaseViewHolder vh, Object data) {
        bindItem(vh, (FileItem2) data);
    }

    @Override
    public View createItemView(ViewGroup parent) {
        return ThemeLayoutInflater.from(context)
                .inflate(
                        R.layout.foo_picture_item,
                        parent, false);
    }

    @Override
    public BaseViewHolder createViewHolder(View view) {
        return new PicViewHolder(view);
    }

    /**
     * Stored as titleFormatter. When it is not null, bindItem passes each title and its item
     * through it.
     */
    @Override
    public void setItemClickListener(TextFormatter itemClickListener) {
        this.titleFormatter = itemClickListener;
    }

    private DisplayImageOptions picOptions = null;
    private DisplayImageOptions thumbOptions = null;

    @Override
    public void bindGroupViewHolder(GroupViewHolder holder, Grouper.Group group, int groupPos) {

    }

    /**
     * Folder options stretch and cache the image without placeholders. Picture options add loading
     * and failure drawables and apply EXIF orientation. Both decode as RGB_565, and each set is
     * built on the first request and then reused.
     */
    private DisplayImageOptions getOptions(boolean isFolder) {
        if (isFolder) {
            if (thumbOptions != null)
                return thumbOptions;

            thumbOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            return thumbOptions;
        } else {
            if (picOptions != null)
                return picOptions;
            picOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true).considerExifParams(true).showImageOnLoading(R.drawable.ic_home_picture).showImageOnFail(R.drawable.ic_home_picture_broken)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            return picOptions;
        }
    }

    @Override
    public void setHolderBinder(ViewHolderBinder binder) {

    }

    public void bindItem(BaseViewHolder vh, FileItem2 info) {


        // Holders come from createViewHolder, so the cast holds for views made by this factory.
        PicViewHolder holder = (PicViewHolder) vh;
        // The tag carries the bound item, so code handling the row can read it back.
        holder.itemView.setTag(info);

        // Holders are recycled, so the count and the two-line caption are reset before each bind.
        // Without this, an album's count would stay on a picture bound later.
        holder.countView.setVisibility(View.GONE);

        holder.textView.setVisibility(selectable ? View.VISIBLE : View.GONE);
        holder.textView.setLines(2);

        String titleTxt;

        titleTxt = info.getTitle2();

        // Directories always show their caption. An AlbumItem with a child_count extra also shows
        // the count and shrinks the caption to one line to make room.
        if (info.isDirectory2()) {
            holder.textView.setVisibility(View.VISIBLE);
            if (info instanceof AlbumItem) {
                Object number = info.getExtra("child_count");
                if (number != null) {
                    holder.textView.setLines(1);
                    holder.countView.setVisibility(View.VISIBLE);
                    holder.countView.setText(number.toString());
                }
            }
        }

        if (titleFormatter != null)
            holder.textView.setText(titleFormatter.format(titleTxt, info));
        else
            holder.textView.setText(titleTxt);


        // Folders get a 7 dp inset so the image sits inside the folder frame drawable. Pictures
        // get no inset and carry their own background behind the image.
        int padding = 0;
        if (info.isDirectory2()) {
            padding = ViewDimens.dpToPx(7);
        }
        if (info.isDirectory2()) {
            holder.mainView.setBackgroundResource(R.drawable.file_folder_pic);
            holder.imageView.setBackground(null);
        } else {
            holder.mainView.setBackground(null);
            holder.imageView.setBackgroundResource(R.drawable.cb_picture_bg);
        }
        holder.mainView.setPadding(padding, padding, padding, padding);


        // Items without a path fall back to their identifier as the load key.
        String url = info.getPathOrDefault(null);
        if (url == null)
            url = info.getIdentifier();
        // The options chosen depend on whether the item is a directory. The load targets the
        // shared thumbnail width and height.
        ImageLoader.loadImageWithOptions(url, new ImageLoadRequest(holder.imageView, ImageLoader.thumbWidth, ImageLoader.thumbHeight), getOptions(info.isDirectory2()));
    }

    public void setFolderColor(int color) {
        this.folderColor = color;
    }

    /**
     * Replaces the options used for non-directory items. Passing null makes getOptions rebuild the
     * defaults on the next bind.
     */
    public void setPicOptions(DisplayImageOptions options) {
        picOptions = options;
    }


    public void setSelectable(boolean selectable) {
        this.selectable = selectable;

    }

    /**
     * imageView, textView and selectedView belong to BaseViewHolder and are assigned here; the
     * other three fields are this holder's own lookups.
     */
    protected static class PicViewHolder extends BaseViewHolder {
        public TextView titleView;
        public TextView countView;
        public ImageView coverView;


        public PicViewHolder(View view) {
            super(view);
            // content view
            imageView = view.findViewById(R.id.foo_picture_item_img);
            textView = (TextView) view.findViewById(R.id.foo_picture_item_txt_2);
            titleView = view.findViewById(R.id.foo_picture_item_txt_1);
            countView = view.findViewById(R.id.foo_picture_item_txt_3);

            selectedView = view.findViewById(R.id.v_selected);

            coverView = view.findViewById(R.id.foo_picture_item_img_cover);
        }

    }
}
