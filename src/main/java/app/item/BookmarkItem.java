package app.item;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.android.widget.FVWebWidget;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import bookmark.BookmarkManager;
import app.history.BookmarkDao;
import app.sort.ChildItem;
import app.util2.ImageUtils;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.TypedMap;
import file.filter.FileFilter;
import me.gujun.android.taggroup.Tag;

public class BookmarkItem extends FileItem2 implements Tag, ChildItem, ExtraItem.LinkChecker {
    /**
     * All icon files sit directly in this folder, one per host.
     */
    private static final String iconDir = PathUtils2.getAppDir() + "/data/bookmarkIcons";
    public long parentId;
    public String parentTitle;
    public long bookmarkId = -1;
    public long lastUsed = 0;
    public int usageCount = 0;
    public String type;
    private String text;
    public String title;
    public String path;
    public long extraId = 0;
    public long lastModified = 0;
    /**
     * Set to true by the path constructor and by create; the three-argument constructor sets it
     * only for type "folder".
     */
    private boolean isFolder = false;

    public BookmarkItem(String path) {
        this.path = path;
        this.isFolder = true;
    }

    public List listBookmarks(FileFilter filter, TypedMap extraParam) {
        List<Integer> parentIds = new ArrayList<>();
        // The parent list holds Integer values, so the long bookmark id is narrowed to int here.
        parentIds.add(Integer.valueOf((int) this.bookmarkId));
        // Same DAO search that list makes, with no limit (-1) and the ordering flag set; child
        // groups are then added in front of the results.
        List<FileItem2> ret = (List) BookmarkDao.getInstance().searchBookmarksFiltered(null, -1, true, filter, parentIds, null);
        addChildren(this.bookmarkId, this.path, ret, filter);
        return ret;
    }

    public BookmarkItem(String type, String title, String path) {
        this.type = type;
        this.title = title;
        // A null path is stored as empty, so items built here never report a null location; text
        // is set only when FileItem2 recognises the path.
        this.path = path == null ? "" : path;
        this.lastModified = System.currentTimeMillis();
        FileItem2 bfile = FileItem2.create(path);
        if (bfile != null) {
            this.text = bfile.getLocation();
        }
        this.isFolder = "folder".equals(type);
    }

    private void addChildren(long pId, String pPath, List ls, FileFilter filter) {
        List<BookmarkRecord> children = BookmarkManager.getInstance().getChildren(pId, false);
        if (children != null && children.size() > 0) {
            // Walking backwards and inserting at index 0 puts the children in front of the
            // existing entries in their original order. Example: children [A, B] and list [x] give
            // [B, x] and then [A, B, x].
            for (int i = children.size() - 1; i >= 0; i--) {
                String cPath = pPath + (pPath.endsWith("/") ? "" : "/") + children.get(i).title;
                BookmarkItem item = (BookmarkItem) create(cPath);
                if (filter == null || filter.accept(item)) {
                    ls.add(0, item);
                }
            }
        }
    }

    public static void deleteWebIcon(String url) {
        try {
            // Same file name that getIconPath builds (host hashCode plus ".png"), so one file
            // serves every URL on the host; failures are only printed.
            String absolutePath = iconDir + "/" + PathUtils2.getHost(url).hashCode() + ".png";
            FileUtils.deletePathRecursive(absolutePath);
            LogUtil.logError("BookmarkObject", "deleteBookmarkWebIcon " + absolutePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Bitmap getWebIcon(String url) {
        Bitmap bitmap = null;
        try {
            String absolutePath = getIconPath(url);
            if (new File(absolutePath).exists()) {
                // decodeFile gives null for a file it cannot read, and that case also falls
                // through to the widget cache below.
                bitmap = BitmapFactory.decodeFile(absolutePath);
            }
            if (bitmap == null) {
                LogUtil.logError("BookmarkObject", "getBookmarkWebIcon not found, try webwidget");
                // The widget's cached icon is written to disk for later calls; saveWebIcon skips
                // null, so when the widget has nothing the method returns null and no file is
                // written.
                bitmap = FVWebWidget.getCachedIcon(url);
                saveWebIcon(url, bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private static String getIconPath(String url) {
        // String.hashCode can be negative, which gives a file name starting with "-".
        return iconDir + "/" + PathUtils2.getHost(url).hashCode() + ".png";
    }

    public static void saveWebIcon(String url, Bitmap bmp) {
        if (bmp != null) {
            try {
                // The icon folder is created on demand before the first save.
                if (!new File(iconDir).exists()) {
                    new File(iconDir).mkdirs();
                }
                String absolutePath = getIconPath(url);
                ImageUtils.saveBitmap(bmp, absolutePath, Bitmap.CompressFormat.PNG, 90);
                LogUtil.logError("BookmarkObject", "saveBookmarkWebIcon " + absolutePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static FileItem2 create(String path) {
        if (!path.startsWith("bookmark://")) {
            return null;
        }
        BookmarkItem bookmark = new BookmarkItem(path);
        BookmarkRecord bookmutl = BookmarkManager.getInstance().findByPath(path);
        BookmarkRecord parent = null;
        if (bookmutl != null) {
            // The parent node is looked up only when a record exists for the path.
            parent = BookmarkManager.getInstance().getNode(bookmutl.parentId);
        }
        // A path with no record gets ids 0 and the localized favorite string as both its title and
        // its parent title.
        bookmark.bookmarkId = bookmutl == null ? 0L : bookmutl.bookmarkId;
        bookmark.parentId = bookmutl == null ? 0L : bookmutl.parentId;
        // Items built by create are always groups, whatever kind the record is.
        bookmark.type = "bookmarkgrp";
        bookmark.title = bookmutl == null ? ResourceUtil.getString(StringResources.favorite) : bookmutl.title;
        bookmark.parentTitle = bookmutl == null ? ResourceUtil.getString(StringResources.favorite) : parent.title;
        bookmark.lastModified = bookmutl == null ? 0L : bookmutl.lastModified;
        bookmark.isFolder = true;
        bookmark.usageCount = bookmutl == null ? 0 : bookmutl.usageCount;
        return bookmark;
    }

    @Override
    public String getPath2() {
        return null;
    }

    @Override
    public boolean isDirectory2() {
        return this.isFolder;
    }

    @Override
    public String getLocation() {
        return this.path;
    }

    @Override
    public boolean delete3(DeleteCallback callback) {
        // Only exactly one deleted row counts as success; only then is the callback, if there is
        // one, told.
        long ret = BookmarkDao.getInstance().deleteBookmark(this);
        if (callback != null && ret == 1) {
            callback.onDeleted(this);
        }
        if (ret == 1) {
            String type = getType();
            if ("web".equals(type)) {
                String url = getLocation();
                String host = PathUtils2.getHost(url);
                // The icon file is shared by every URL on a host, so it is removed only when no
                // bookmark of this type is left for that host.
                if (BookmarkDao.getInstance().countBookmarksByPathPrefix(type, host) == 0) {
                    deleteWebIcon(url);
                }
            }
        }
        return ret == 1;
    }

    @Override
    public boolean loadFromCache() {
        return false;
    }

    @Override
    public String getIdentifier() {
        return getLocation();
    }

    @Override
    public void setLastModified(long lastModified) {
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public InputStream openInputStream3(TypedMap extraInfo) {
        return null;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap extraInfo) {
        return null;
    }

    @Override
    public boolean reload() {
        return false;
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public boolean rename(String newName) {
        return false;
    }

    @Override
    public String getText() {
        if (this.text == null) {
            return getLocation();
        }
        return this.text;
    }

    @Override
    public long getSize() {
        return 0L;
    }

    @Override
    public long getTimestamp() {
        return this.lastModified;
    }

    @Override
    public long getModifiedTime() {
        return 0L;
    }

    @Override
    public String toUrl() {
        return getLocation();
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public CharSequence getTagText() {
        return getTitle();
    }

    public String getType() {
        return this.type;
    }

    public long getBookmarkId() {
        return this.bookmarkId;
    }

    public void setBookmarkId(long bookmarkId) {
        this.bookmarkId = bookmarkId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Equality rests on bookmarkId alone, so two items with different paths but the same id
        // are equal.
        return o != null && o instanceof BookmarkItem && ((BookmarkItem) o).bookmarkId == this.bookmarkId;
    }

    @Override
    public String getTitle2() {
        return getTitle();
    }

    @Override
    public long getChildId() {
        return getBookmarkId();
    }

    @Override
    public boolean loadDir() {
        return false;
    }

    @Override
    public long getLastModified() {
        return getTimestamp();
    }

    @Override
    public String getTitle() {
        if (this.title == null) {
            return "";
        }
        return this.title;
    }

    // Only local file or folder bookmarks are checked; everything else counts as existing.
    @Override
    public boolean isLinkedFileExists() {
        boolean isFileLink = false;
        boolean isFolder = "folder".equals(this.type);
        if (isFolder || "file".equals(this.type)) {
            isFileLink = true;
        }
        if (!isFileLink || !PathUtils2.isLocalPath(this.path)) {
            return true;
        }
        return FileUtils.matchesFileType(this.path, isFolder);
    }

    @Override
    public List list(FileFilter filter, TypedMap extras) throws RemoteException2 {
        List<FileItem2> res;
        boolean onlyCurrentFolder = false;
        // Checked in order: direct children of a group, then child groups only, then folder
        // bookmarks listed through the real folder, then the flag-based search, then the normal
        // group listing.
        if (extras != null && extras.getBooleanOr("bookmarkDirectChildren", false) && "bookmarkgrp".equalsIgnoreCase(this.type)) {
            return listBookmarks(filter, extras);
        }
        if (extras != null && extras.getBooleanOr("bookmarkGrpOnly", false) && "bookmarkgrp".equalsIgnoreCase(this.type)) {
            List<FileItem2> allBookmarkGrp = new ArrayList<>();
            addChildren(this.bookmarkId, this.path, allBookmarkGrp, filter);
            return allBookmarkGrp;
        }
        if ("folder".equals(this.type)) {
            // A folder bookmark lists the contents of the location it points to, not bookmark
            // rows.
            return FileItem2.create(this.path).list(filter, extras);
        }
        boolean bookmarkFOnly = false;
        boolean bookmarkLocalFOnly = false;
        // These flags are read from the item's own extras field, not from the extras argument.
        TypedMap typedMap = this.extras;
        if (typedMap != null) {
            bookmarkFOnly = typedMap.getBooleanOr("bookmark_f_only", false);
            bookmarkLocalFOnly = this.extras.getBooleanOr("bookmark_local_f_only", false);
        }
        int limit = -1;
        if (extras != null) {
            // With no "limit" extra, -1 is passed to the search.
            limit = extras.getIntOr("limit", -1);
        }
        boolean orderByTime = false;
        if (bookmarkFOnly || bookmarkLocalFOnly) {
            if (extras != null) {
                // onlyCurrentFolder holds the orderByUsage extra and is passed on as the search's
                // ordering flag.
                onlyCurrentFolder = extras.getBooleanOr("orderByUsage", false);
            }
            orderByTime = onlyCurrentFolder;
            res = new ArrayList<>();
            List<BookmarkItem> resBm = BookmarkDao.getInstance().searchBookmarks(null, limit, orderByTime, filter);
            for (BookmarkItem item : resBm) {
                if ("folder".equals(item.type) && (!bookmarkLocalFOnly || PathUtils2.isLocalPath(item.getLocation()))) {
                    item.putExtra("bookmark_up_path", "bookmark://");
                    res.add(item);
                }
            }
        } else {
            List<Integer> allUids = new ArrayList<>();
            long pid = BookmarkManager.getInstance().getIdByPath(this.path);
            allUids.add(Integer.valueOf((int) pid));
            // For id 0 the ids of its direct child groups are also searched, so bookmarks one
            // level down are listed too.
            if (pid == 0) {
                List<BookmarkRecord> children = BookmarkManager.getInstance().getChildren(pid, false);
                for (int i = 0; children != null && i < children.size(); i++) {
                    allUids.add(Integer.valueOf((int) children.get(i).bookmarkId));
                }
            }
            if (extras != null) {
                onlyCurrentFolder = extras.getBooleanOr("orderByUsage", false);
            }
            boolean orderByTime2 = onlyCurrentFolder;
            res = (List) BookmarkDao.getInstance().searchBookmarksFiltered(null, limit, orderByTime2, filter, allUids, null);
            if (res == null) {
                res = new ArrayList<>();
            }
            // For id 0 the top-level groups are not added as items; the groups under each of them
            // are. Because addChildren inserts at the front, for top-level groups [G1, G2] the
            // children of G2 end up ahead of the children of G1.
            if (pid != 0) {
                addChildren(pid, this.path, res, filter);
            } else {
                List<BookmarkRecord> children = BookmarkManager.getInstance().getChildren(0L, false);
                for (int i = 0; children != null && i < children.size(); i++) {
                    String currentPath = "bookmark://" + BookmarkManager.getInstance().getPath(children.get(i));
                    addChildren(children.get(i).bookmarkId, currentPath, res, filter);
                }
            }
        }
        return res;
    }
}
