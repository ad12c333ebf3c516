/*
 * Binds a file row in the detail layout. On top of FileItemAdapter's title and icon binding it
 * adds a size or child-count line and a modified-time line. It overrides bindItemDecor with a
 * no-op, which turns off the base class's directory-only tag decoration. It then calls the base
 * decoration itself, for every item, after base binding, when not in the lite build and
 * showExtraInfo is set.
 */
package fileview.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.android.FooApp;
import com.galnono.android.modules.filemgr.FileDetailViewHolder;
import com.galnono.android.modules.filemgr.FileViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;

import app.talretro.StringIds;
import app.item.FileItem2;
import app.theme.ThemeLayoutInflater;
import app.util2.DateUtils;
import app.util2.FileUtils;
import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DetailItemAdapter extends FileItemAdapter {
    /**
     * Subclasses such as ImageDetailAdapter clear this so tag decoration is skipped.
     */
    protected boolean showExtraInfo = true;

    public DetailItemAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindItem(FileViewHolder holder, FileItem2 item) {
        // The cast holds because createViewHolder here always builds a FileDetailViewHolder.
        FileDetailViewHolder fileDetailViewHolder = (FileDetailViewHolder) holder;

        if (item.isDirectory2()) {
            if (item.getExtra("child_count") != null)
                fileDetailViewHolder.sizeText
                        .setText(ResourceUtil.getFormattedString(StringIds.detail_items, item.getExtra("child_count")));
            else
                fileDetailViewHolder.sizeText.setText(StringIds.folder);
        } else
            fileDetailViewHolder.sizeText.setText(FileUtils.formatSize(item.getSize()));

        super.bindItem(holder, item);

        fileDetailViewHolder.timeText.setText(DateUtils.formatDate(item.getLastModified()));
        // Calls FileItemAdapter's version directly, because this class's override does nothing.
        // The base method still returns early whenever canShowThumbnail is false.
        if (!FooApp.isFvLite && showExtraInfo)
            super.bindItemDecor(fileDetailViewHolder, item);

    }

    @Override
    protected void bindItemDecor(FileViewHolder holder, FileItem2 item) {
        // do nothing
    }

    @Override
    public View createItemView(ViewGroup parent) {
        return ThemeLayoutInflater.from(context).inflate(R.layout.foo_file_item_detail, parent, false);
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, Object data) {
        bindItem((FileViewHolder) holder, (FileItem2)data);
    }

    @Override
    public FileDetailViewHolder createViewHolder(View itemView) {
        return new FileDetailViewHolder(itemView);
    }

}
