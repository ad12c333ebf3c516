/*
 * Draws the small badges on a file row: a shortcut or bookmark icon, up to two tag images, and a
 * text label of tag names. bindTags uses the first of these that applies: a shortcut entry, a
 * bookmark group, a cached TagInfo, or else an asynchronous tag lookup. The lookup's callbacks end
 * in applyTagsLater, which posts to the main thread and draws only if the row view still carries
 * the same item as its tag. reset hides the badges and clears the label before a recycled row is
 * bound again.
 */
package fileview.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.android.fooclasses.FolderImageView;
import com.galnono.android.keywords.KeywordList;

import app.browser.ShortcutManager2;
import app.item.BookmarkItem;
import app.item.FileItem2;
import app.item.HistoryFile;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.UriUtils;
import image.ImageLoader;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ItemTagDecorator {
    public FolderImageView folderIcon;
    public ImageView bookmarkIcon;
    public TextView label;
    public ImageView secondIcon;

    /**
     * The last item passed to bindTags.
     */
    public FileItem2 currentItem;

    public ItemTagDecorator(FolderImageView folderIcon, ImageView bookmarkIcon, ImageView secondIcon, TextView label) {
        this.folderIcon = folderIcon;
        this.bookmarkIcon = bookmarkIcon;
        this.secondIcon = secondIcon;
        this.label = label;
    }

    public void bindTags(View itemView, FileItem2 item) {
        currentItem = item;
        ShortcutManager2.ShortcutEntry entry = ShortcutManager2.getInstance().findShortcutForFile(item);
        if (entry != null) {
            // A shortcut match ends tag binding even when it has no icon, so shortcut items never
            // show tags.
            if (entry.iconRes > 0) {
                bookmarkIcon.setVisibility(View.VISIBLE);
                bookmarkIcon.setImageResource(entry.iconRes);
            }
            return;
        }

        if ((item.isDirectory2() && item instanceof BookmarkItem && ("bookmarkgrp".equals(((BookmarkItem) item).getType())))
                || (item instanceof HistoryFile && PathUtils2.isBookmarkPath(item.getIdentifier()))) {
            bookmarkIcon.setVisibility(View.VISIBLE);
            bookmarkIcon.setImageResource(R.drawable.folder_favorite);
            return;
        }

        if (item.getExtra("tags_info") != null) {
            FileItemAdapter.TagInfo tagsInfo = (FileItemAdapter.TagInfo) item.getExtra("tags_info");
            showTags(item, tagsInfo.primaryTag, tagsInfo.secondaryTag, tagsInfo.allTags);
            return;
        }

        // An empty TagInfo is stored before the lookup, so later binds of the same item reuse it
        // instead of starting another query. Until the callbacks fill it, those binds show
        // nothing.
        FileItemAdapter.TagInfo tagInfo = new FileItemAdapter.TagInfo();
        item.putExtra("tags_info", tagInfo);
        String url = UriUtils.buildFolderUri(item);
        KeywordList.getUrlTags(url, new UrlTagCallback(this, tagInfo, itemView, item));

    }

    public boolean isBoundTo(View view, FileItem2 item) {
        Object tag = view.getTag();
        // Identity check: bindItem sets the row's tag to the item it shows, so a recycled row
        // fails the check and stale results are dropped.
        return tag == item;
    }

    protected void applyTagsLater(View view, FileItem2 item, String primaryTag, String secondaryTag, String allTags) {
        AndroidUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isBoundTo(view, item))
                    showTags(item, primaryTag, secondaryTag, allTags);
            }
        });
    }


    public void reset() {
        bookmarkIcon.setVisibility(View.GONE);
        if(secondIcon != null)
            secondIcon.setVisibility(View.GONE);
        if(label != null){
            label.setVisibility(View.GONE);
            label.setText(null);
        }
    }

    protected void showTags(FileItem2 item, String primaryTag, String secondaryTag, String allTags) {
        // Rechecked at draw time. A shortcut match suppresses the tag icons but not the label.
        ShortcutManager2.ShortcutEntry shortcutEntry = ShortcutManager2.getInstance().findShortcutForFile(item);
        if (shortcutEntry == null && primaryTag != null) {
            bookmarkIcon.setVisibility(View.VISIBLE);
            // A blank placeholder goes in first so the previous item's picture does not show while
            // the new one loads.
            bookmarkIcon.setImageResource(R.drawable.blank);
            ImageLoader.displayImage(primaryTag, bookmarkIcon);

            if (secondaryTag != null && secondIcon != null) {
                secondIcon.setVisibility(View.VISIBLE);
                secondIcon.setImageResource(R.drawable.blank);
                ImageLoader.displayImage(secondaryTag, secondIcon);
            }
        }

        if (!TextUtils.isEmpty(allTags) && this.label != null) {
            this.label.setVisibility(View.VISIBLE);
            this.label.setText(allTags);
        }
    }
}
