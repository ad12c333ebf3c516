/*
 * Plain list rows. After base binding, a directory with a known child count gets a one-line title
 * with the count below it. A file hides the count, and its title is fixed at one line and 36dp
 * high.
 */
package fileview.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.android.modules.filemgr.FileViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;

import app.item.FileItem2;
import app.util2.ViewDimens;

public class ListItemAdapter extends FileItemAdapter {

    public ListItemAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, Object data) {
        bindItem((FileViewHolder) holder, (FileItem2)data);
    }

    @Override
    public void bindItem(FileViewHolder holder, FileItem2 item) {
        super.bindItem(holder, item);
        if (item.isDirectory2()) {
            Object childCount = item.getExtra("child_count");
            if (childCount != null) {
                holder.textView.setLines(1);
                holder.textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.descText.setVisibility(View.VISIBLE);
                holder.descText.setText(childCount.toString());
            }

        } else {
            holder.textView.setLines(1);
            holder.descText.setVisibility(View.GONE);
            // The height is converted from dp for the screen density; directories with a count go
            // back to wrap-content above.
            holder.textView.getLayoutParams().height = ViewDimens.dpToPx(36);
        }
    }
}
