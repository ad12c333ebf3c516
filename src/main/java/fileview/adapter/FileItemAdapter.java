/*
 * Turns FileItem2 records into list rows: it creates the row view and holder, and bindItem fills
 * in the title, format icon, thumbnail, extension badge and faded or struck-through state. Holders
 * are recycled, so bindItem resets each piece of view state it may have changed for a previous
 * item before setting it again. Subclasses override bindItem and call this one first to change the
 * layout or add fields. They hook bindItemDecor or canShowThumbnail to change tag decoration. An
 * optional TextFormatter reshapes the title, and an optional ViewHolderBinder runs after
 * everything else.
 */
package fileview.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.android.fooclasses.FolderImageView;
import com.galnono.android.modules.filemgr.FileViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.GroupViewHolder;

import app.browser.ItemViewFactory;
import app.grouping.Grouper;
import app.item.AppEntry;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.theme.ThemeLayoutInflater;
import app.util2.ArrayUtils;
import app.util2.FileTypes;
import app.util2.PathUtils2;
import image.FormatIconCache;
import image.ImageLoader;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FileItemAdapter implements ItemViewFactory {
    /**
     * Tag lookup result, cached per item under the tags_info extra. It holds two image sources for
     * the icon slots and the joined label text.
     */
    static class TagInfo {
        String primaryTag = null;
        String secondaryTag = null;
        String allTags = null;
    }

    private ViewHolderBinder listener;
    protected Context context;
    /**
     * Optional; when it is null, titles are shown unchanged.
     */
    protected TextFormatter formatter;


    public FileItemAdapter(Context context) {
        this.context = context;
    }


    @Override
    public void bindViewHolder(BaseViewHolder holder, Object itemData) {
        bindItem((FileViewHolder) holder, (FileItem2) itemData);
    }

    @Override
    public View createItemView(ViewGroup parent) {
        return ThemeLayoutInflater.from(context).inflate(R.layout.foo_file_item, parent, false);
    }

    @Override
    public void setItemClickListener(TextFormatter formatter) {
        // Stores the formatter that bindItem applies to each title.
        this.formatter = formatter;
    }

    @Override
    public void bindGroupViewHolder(GroupViewHolder holder, Grouper.Group group, int depth) {

    }

    @Override
    public void setHolderBinder(ViewHolderBinder listener) {
        this.listener = listener;
    }

    @Override
    public FileViewHolder createViewHolder(View view) {
        return new FileViewHolder(view);
    }

    protected boolean canShowThumbnail(FileItem2 item) {
        return true;
    }


    /**
     * bindItem calls this for directories only. It passes the row view so the decorator can later
     * check, through the view's tag, that the row still shows this item.
     */
    protected void bindItemDecor(FileViewHolder holder, FileItem2 item) {
        if (!canShowThumbnail(item)) return;
        if (holder.folderImage != null)
            holder.folderImage.bindTags(holder.itemView, item);

    }

    public void bindItem(FileViewHolder holder, FileItem2 item) {
        // The row's tag records which item it currently shows. Asynchronous tag callbacks compare
        // against it before touching the row.
        holder.itemView.setTag(item);
        holder.textView.setVisibility(View.VISIBLE);
        holder.playLogo.setVisibility(View.GONE);
        if (formatter != null) {
            holder.textView.setText(formatter.format(item.getTitle2(), item));
        } else
            holder.textView.setText(item.getTitle2());

        FormatIconCache.FormatEntry entry = FormatIconCache.getInstance().getEntryForFile(item);
        holder.imageView.setImageDrawable(entry.icon);
        if (holder.imageView instanceof FolderImageView) {
            if (item.isDirectory2())
                ((FolderImageView) holder.imageView).setFolderTypeIcon(item.getIdentifier());
            else
                ((FolderImageView) holder.imageView).setFolderTypeIcon(null);
            ((FolderImageView) holder.imageView).setLinkFlag(item.isFlagged());
        }

        // Clears decoration left over from a recycled row before this item's decoration runs.
        if (holder.folderImage != null)
            holder.folderImage.reset();

        if (holder.suffixView != null) {
            holder.suffixView.setVisibility(View.INVISIBLE);
        }

        if (item.isDirectory2()) {
            bindItemDecor(holder, item);
            ImageLoader.cancelDisplay(holder.imageView);
        } else if (FormatIconCache.getInstance().isImageFile(item)) {
            if (item instanceof AppEntry)
                ImageLoader.displayImage(item.getLocation(), holder.imageView);
            else {
                // Non-app items load from their path, falling back to the identifier when no path
                // is known.
                String path = item.getPathOrDefault(null);
                ImageLoader.displayImage(path != null ? path : item.getIdentifier(), holder.imageView);
                if (FileTypes.isVideoFile(item.getIdentifier())) {
                    holder.playLogo.setVisibility(View.VISIBLE);
                }
            }
        } else {
            ImageLoader.cancelDisplay(holder.imageView);
            if (holder.suffixView != null) {
                int type = entry.format;
                // Only for the unknown and zip format icons: the extension is shown in the badge,
                // cut to four characters with an ellipsis marker.
                if (type == R.drawable.file_format_unknow || type == R.drawable.file_format_zip) {
                    String suffix = PathUtils2.getExtension(item.getTitle2());
                    holder.suffixView.setVisibility(View.VISIBLE);
                    holder.suffixView.setText(ArrayUtils.truncate(suffix, 4, "..."));
                }
            }
        }

        float alpha = 1.0F;
        // Dot-prefixed names are drawn faded: ".nomedia" gets 0.3, while "notes.txt" stays at 1.0.
        if (item.getTitle2().startsWith(".")) alpha = 0.3F;
        holder.imageView.setAlpha(alpha);
        if (holder.folderLogo != null)
            holder.folderLogo.setAlpha(alpha);
        if (holder.folderLogo2 != null)
            holder.folderLogo2.setAlpha(alpha);
        // Link items whose target no longer exists are faded to half and struck through. The else
        // branch removes both effects so a recycled row does not keep them.
        if (item instanceof ExtraItem.LinkChecker && !((ExtraItem.LinkChecker) item).isLinkedFileExists()) {
            holder.mainView.setAlpha(0.5F);
            holder.textView.getPaint().setFlags(holder.textView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.mainView.setAlpha(1F);
            holder.textView.getPaint().setFlags(holder.textView.getPaint().getFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }

        // Runs last, so the external binder can override anything set above.
        if (listener != null)
            listener.bind(holder, item);

    }
}
