/*
 * Shortcut to a saved bookmark whose icon depends on bookmarkType. Folders get a protocol-specific
 * or generic folder icon, files get a format icon chosen by path, and web bookmarks get a fixed
 * icon. App and workflow bookmarks load their bitmap directly. The class stores id, path, title
 * and type in a BinaryBundle and converts itself to the app.item.BookmarkItem model.
 */
package app.items;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import image.FormatIconCache;
import image.FormatIconCache.FormatEntry;
import image.ImageLoader;
import workflow.WorkflowManager2;
import com.galnono.android.galnono.fvvideoplayer.R;

public class BookmarkItem extends Shortcut{
    /**
     * -1 is the value when no id was stored; it is copied into the converted bookmark.
     */
    public long id = -1;
    public String path;
    public String title;
    public String bookmarkType;

    public BookmarkItem() {
        type = 5;
    }

    @Override
    public Bitmap getBitmap(boolean expand) {
        Drawable icon = null;
        FormatEntry formatEntry = null;
        // bookmarkType must be non-null here and in getSortOrder. Type names are matched ignoring
        // case.
        if (bookmarkType.equalsIgnoreCase("folder")) {
            // Remote folders are checked in order (FTP, then SMB, then WebDAV); any other folder
            // gets cache entry 1.
            if (PathUtils2.isFtpPath(path))
                formatEntry = new FormatEntry(R.drawable.home_ftp, ResourceUtil.getDrawableFromResources(AndroidUtils.getResources(expand),R.drawable.home_ftp));
            else if (PathUtils2.isSmbPath(path))
                formatEntry = new FormatEntry(R.drawable.home_smb, ResourceUtil.getDrawableFromResources(AndroidUtils.getResources(expand),R.drawable.home_smb));
            else if (PathUtils2.isWebdavPath(path))
                formatEntry = new FormatEntry(R.drawable.home_webdav, ResourceUtil.getDrawableFromResources(AndroidUtils.getResources(expand),R.drawable.home_webdav));
            else
                formatEntry = FormatIconCache.getInstance().getEntry(1);
        } else if (bookmarkType.equalsIgnoreCase("file"))
            formatEntry = FormatIconCache.getInstance().getEntryForPath(path);
        else if (bookmarkType.equalsIgnoreCase("web"))
            formatEntry = new FormatEntry(R.drawable.home_web, ResourceUtil.getDrawableFromResources(AndroidUtils.getResources(expand),R.drawable.home_web));
        else if (bookmarkType.equalsIgnoreCase("app")) {
            // App bookmarks load the path as an image at 40 dp square and skip the format-entry
            // handling.
            return ImageLoader.loadBitmapSync(path, new ImageSize(ViewDimens.dpToPx(40), ViewDimens.dpToPx(40)));
        } else if (bookmarkType.equalsIgnoreCase("workflow")) {
            // Workflow icons are looked up by title, not by path.
            return WorkflowManager2.loadIcon(title);
        }

        // Unknown types, and entries without a drawable, fall back to the base class bitmap.
        if (formatEntry != null)
            icon = formatEntry.icon;
        if (icon != null)
            return AndroidUtils.drawableToBitmap(icon);
        return super.getBitmap(expand);
    }


    @Override
    public int getSortOrder() {
        // Web and folder bookmarks share one fixed sort value, the same constant PathItem uses for
        // folders; all other types use the base order.
        if (bookmarkType.equalsIgnoreCase("web") || bookmarkType.equalsIgnoreCase("folder")) {
            return -16611119;
        }
        return super.getSortOrder();
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        // Only path and type are compared, ignoring case; id and title play no part.
        return AndroidUtils.equalsIgnoreCaseNullable(path, ((BookmarkItem) obj).path) && AndroidUtils.equalsIgnoreCaseNullable(bookmarkType, ((BookmarkItem) obj).bookmarkType);
    }

    @Override
    public String getTitle() {
        return title;
    }


    @Override
    protected void readFrom(BinaryBundle bundle) {
        // The default is written as a Long so the cast still succeeds when no id is stored.
        id = (Long) bundle.get("id", -1L);
        path = (String) bundle.get("path", null);
        title = (String) bundle.get("title", null);
        bookmarkType = (String) bundle.get("bookmarkType", null);
        super.readFrom(bundle);
    }

    @Override
    public void writeTo(BinaryBundle bundle) {
        bundle.putLong("id", id);
        bundle.putString("path", path);
        bundle.putString("title", title);
        bundle.putString("bookmarkType", bookmarkType);
        super.writeTo(bundle);
    }

    public app.item.BookmarkItem toBookmark() {
        // Only type, title, path and id carry over to the model object.
        app.item.BookmarkItem bm = new app.item.BookmarkItem(bookmarkType, title, path);
        bm.bookmarkId = id;
        return bm;
    }
}
