/*
 * Detail rows for video lists: identical to ImageDetailAdapter, except that directory thumbnails
 * get a play overlay.
 */
package fileview.adapter;

import android.content.Context;
import android.view.View;

import com.galnono.android.modules.filemgr.FileDetailViewHolder;
import com.galnono.android.modules.filemgr.FileViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;

import app.item.FileItem2;
import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

public class VideoDetailAdapter extends ImageDetailAdapter {

    public VideoDetailAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, Object data) {
        // Same cast and call as the parent, so data must be a FileItem2.
        bindItem((FileViewHolder) holder, (FileItem2)data);
    }

    @Override
    public void bindItem(FileViewHolder holder, FileItem2 item) {
        super.bindItem(holder, item);
        FileDetailViewHolder fileDetailViewHolder = (FileDetailViewHolder) holder;
        if (item.isDirectory2()) {
            // Directories set the overlay on each bind. Files hide and clear it so a recycled
            // directory row does not carry the overlay over.
            fileDetailViewHolder.coverImage.setVisibility(View.VISIBLE);
            fileDetailViewHolder.coverImage.setImageDrawable(ResourceUtil.getDrawable(R.drawable.preview_play));
        } else {
            fileDetailViewHolder.coverImage.setVisibility(View.GONE);
            fileDetailViewHolder.coverImage.setImageDrawable(null);
        }
    }
}
