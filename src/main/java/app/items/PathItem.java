/*
 * Shortcut to a file or folder URL, where a trailing slash marks a folder and decides its icon,
 * sort order and selection state. For folders, getBitmap picks a protocol icon for FTP, SMB and
 * WebDAV. Local folders get the generic folder icon plus a small overlay, chosen from a list of
 * storage folder names or from the app package the path belongs to. Files use the format icon
 * cache, reloaded from resources for non-default themes when expand is set. The overlay is drawn
 * into the middle third of the icon.
 */
package app.items;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.item.FileItem2;
import app.theme.ThemeManager2;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;

import image.FormatIconCache;
import image.FormatIconCache.FormatEntry;
import com.galnono.android.galnono.fvvideoplayer.R;

public class PathItem  extends Shortcut {
    public String url;
    public String title;

    public PathItem() {
        type = 2;
    }

    @Override
    public Bitmap getBitmap(boolean expand) {
        FormatIconCache.FormatEntry formatEntry;
        Drawable icon;
        Bitmap mask = null;
        // Only the trailing slash separates folders from files, so url must be non-null.
        if (url.endsWith("/")) {
            if (PathUtils2.isFtpPath(url))
                formatEntry = new FormatEntry(R.drawable.home_ftp, ResourceUtil.getDrawableFromResources(AndroidUtils.getResources(expand),R.drawable.home_ftp));
            else if (PathUtils2.isSmbPath(url))
                formatEntry = new FormatEntry(R.drawable.home_smb, ResourceUtil.getDrawableFromResources(AndroidUtils.getResources(expand),R.drawable.home_smb));
            else if (PathUtils2.isWebdavPath(url))
                formatEntry = new FormatEntry(R.drawable.home_webdav, ResourceUtil.getDrawableFromResources(AndroidUtils.getResources(expand),R.drawable.home_webdav));
            else if (PathUtils2.isLocalPath(url)) {
                // The result of getStoragePath is compared in lower case, so "/DCIM/" and "/dcim/"
                // both pick the picture overlay. Only the exact names listed match; for example,
                // "/dcim/camera/" gets no overlay.
                String folderP = PathUtils2.getStoragePath(url);
                if (!AndroidUtils.isEmpty(folderP)) {
                    String folderPCase = folderP.toLowerCase();
                    if (folderPCase.equals("/dcim/") || folderPCase.equals("/pictures/")) {
                        mask = ResourceUtil.getBitmapFromResources(AndroidUtils.getResources(expand),R.drawable.folder_picture);
                    }else if (folderPCase.equals("/android/")) {
                        mask = ResourceUtil.getBitmapFromResources(AndroidUtils.getResources(expand),R.drawable.folder_system);
                    }else if (folderPCase.equals("/download/")) {
                        mask = ResourceUtil.getBitmapFromResources(AndroidUtils.getResources(expand),R.drawable.folder_download);
                    }else if (folderPCase.equals("/movies/") || folderPCase.equals("/video/")) {
                        mask = ResourceUtil.getBitmapFromResources(AndroidUtils.getResources(expand),R.drawable.folder_video);
                    }else if (folderPCase.equals("/music/")) {
                        mask = ResourceUtil.getBitmapFromResources(AndroidUtils.getResources(expand),R.drawable.folder_music);
                    }
                }

                // If no named-folder overlay applies, a folder linked to an app package shows that
                // app's icon as the overlay; mask can still be null afterwards.
                if (mask == null) {
                    String pkg = AndroidUtils.getPackageNameFromPath(url);
                    if (!AndroidUtils.isEmpty(pkg)) {
                        AppItem appItem = new AppItem();
                        appItem.pkg = pkg;
                        mask = appItem.getBitmap();
                    }
                }

                // Every local folder uses the generic folder icon as its base, and the overlay is
                // added later.
                formatEntry = new FormatEntry(R.drawable.file_format_folder, ResourceUtil.getDrawableFromResources(AndroidUtils.getResources(expand),R.drawable.file_format_folder));
            } else
                formatEntry = new FormatEntry(R.drawable.file_format_folder, ResourceUtil.getDrawableFromResources(AndroidUtils.getResources(expand),R.drawable.file_format_folder));
        } else {
            formatEntry = FormatIconCache.getInstance().getEntryForPath(url);
            // With expand set and a non-default theme, the icon is reloaded by its format resource
            // id from the expanded resources, replacing the cached drawable.
            if (expand && !ThemeManager2.getInstance().isDefaultTheme())
                formatEntry = new FormatEntry(formatEntry.format, ResourceUtil.getDrawableFromResources(AndroidUtils.getResources(expand),formatEntry.format));
        }
        if (formatEntry != null) {
            icon = formatEntry.icon;
            if (icon != null) {
                Bitmap iconIm = AndroidUtils.drawableToBitmap(icon);
                if (mask != null) {
                    try {
                        // Example: a 96x96 icon gets the overlay stretched into the rectangle
                        // (32,32)-(64,64), because a null source rect draws the whole mask into
                        // it.
                        Bitmap result = Bitmap.createBitmap(iconIm.getWidth(), iconIm.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas mCanvas = new Canvas(result);
                        mCanvas.drawBitmap(iconIm, 0, 0, null);
                        android.graphics.Rect r = new Rect();
                        int w = iconIm.getWidth();
                        int h = iconIm.getHeight();
                        r.set(w / 3, h / 3, 2*w/3, 2*h/3);
                        mCanvas.drawBitmap(mask, null, r, null);
                        return result;
                    } catch (Exception e) {
                        return iconIm;
                    }
                } else {
                    return iconIm;
                }
            }
        }
        // Reached when no entry or no drawable was found.
        return super.getBitmap(expand);
    }

    @Override
    public int getSortOrder() {
        // Folders share the fixed sort value that BookmarkItem uses for web and folder bookmarks.
        if (url.endsWith("/")) {
            return -16611119;
        }
        return super.getSortOrder();
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        return AndroidUtils.equalsIgnoreCaseNullable(url, ((PathItem) obj).url);
    }

    @Override
    public String getTitle() {
        if (AndroidUtils.isEmpty(title)) {
            // An empty title falls back to PathUtils2.getName of the URL.
            return PathUtils2.getName(url);
        }
        return title;
    }


    @Override
    protected void readFrom(BinaryBundle bundle) {
        url = (String) bundle.get("url", null);
        title = (String) bundle.get("title", null);
        super.readFrom(bundle);
    }

    @Override
    public void writeTo(BinaryBundle bundle) {
        bundle.putString("url", url);
        // title is written even when empty, unlike AppItem, which omits an empty label.
        bundle.putString("title", title);
        super.writeTo(bundle);
    }

    public FileItem2 toFileItem() {
        FileItem2 fileItem = FileItem2.create(url);
        // The selected flag is set for folders and cleared for files.
        fileItem.setSelected(url.endsWith("/"));
        return fileItem;
    }
}
