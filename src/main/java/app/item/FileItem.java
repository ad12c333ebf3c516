/*
 * Wraps a single path reached through GalnoNoAdbClient as a media item. Creating, statting,
 * listing, moving, deleting and streaming all go through that client by path. create2 rejects
 * paths the client does not allow. The client builds listed children as FileItem instances, and
 * list gives each of them this item as parent2. Cached fields such as size, directory and hidden
 * change only when loadFromCache, loadDir or rename runs, so call loadFromCache before trusting
 * them.
 */
package app.item;

import com.galnono.android.adb.GalnoNoAdbClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.TypedMap;
import file.filter.FileFilter;

/**
 * File item whose operations go through the adb client.
 */
public class FileItem extends MediaItem {
    private String path;
    private String customTitle;
    private String name;
    private boolean directory;
    private boolean hidden;
    private long size;
    /**
     * Stored in seconds; the getters multiply by 1000 to give milliseconds.
     */
    private int modifiedSeconds;
    /**
     * order backs getPriority and setIndex, while position backs getAccess and setSortOrder; both
     * start at -1.
     */
    public int order = -1;
    public String alias;
    public int position = -1;
    /**
     * Filled in by list on each child it returns; otherwise null.
     */
    public FileItem2 parent2 = null;

    /**
     * Infers the directory flag from a trailing slash, so "/sdcard/a/" counts as a directory and
     * "/sdcard/a" does not, until loadFromCache reads the real type. Size and time start at -1.
     */
    private FileItem(String path) {
        this.path = path;
        this.name = PathUtils2.getName(path);
        this.directory = path.endsWith("/");
        this.size = -1;
        this.alias = null;
        this.modifiedSeconds = -1;
        this.hidden = false;
    }

    /**
     * Returns null for a path the adb client does not allow, so callers must check the result
     * before use.
     */
    public static FileItem create2(String path) {
        if (!GalnoNoAdbClient.isAdbFileAllowed(path)) {
            return null;
        }
        return new FileItem(path);
    }

    @Override
    public String getSubtitle() {
        return alias;
    }

    @Override
    public int getPriority() {
        return order;
    }

    @Override
    public String getPath2() {
        return null;
    }

    @Override
    public boolean isDirectory2() {
        return directory;
    }

    @Override
    public boolean isFlagged() {
        return hidden;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public List listAll() {
        return list(null, null);
    }

    @Override
    public boolean loadDir() {
        // Asks the client to create the path as a directory and sets the flag only when that
        // succeeds.
        if (com.galnono.android.adb.GalnoNoAdbClient.createFile(path, true)) {
            directory = true;
            return true;
        } else
            return false;
    }

    @Override
    public boolean reload() {
        // Creates every missing ancestor in turn. For "/sdcard/a/b" the split gives "", "sdcard",
        // "a", "b"; the blank entry is skipped, and "/sdcard", "/sdcard/a" and "/sdcard/a/b" are
        // each statted and created as directories if absent. The first failed creation returns
        // false, leaving the earlier levels created.
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            if (AndroidUtils.isBlank(parts[i])) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("/");
            for (int k = 0; k <= i; k++) {
                if (AndroidUtils.isBlank(parts[k])) {
                    continue;
                }
                sb.append(parts[k]);
                // parts[i] is never blank here, so the prefix ends without a trailing slash.
                if (k != i) {
                    sb.append("/");
                }
            }
            if (com.galnono.android.adb.GalnoNoAdbClient.statFile(sb.toString()) == null) {
                if (!com.galnono.android.adb.GalnoNoAdbClient.createFile(sb.toString(), true)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean rename(String newFullName) {
        // Local path and name are updated only when the move succeeds, so a failed rename leaves
        // the item unchanged.
        if (com.galnono.android.adb.GalnoNoAdbClient.move(path, newFullName)) {
            path = newFullName;
            name = PathUtils2.getName(path);
            return true;
        } else
            return false;
    }

    @Override
    public void setSortOrder(int pos) {
        position = pos;
    }

    @Override
    public void setLastModified(long originModified) {
        return;
    }

    @Override
    public void setTitle(String name) {
        customTitle = name;
    }

    @Override
    public void setMimeType(String type) {
        // keep the first character of the alias and append the new type
        if (!AndroidUtils.isEmpty(type) && !AndroidUtils.isEmpty(alias)) {
            // For alias "xmp4" and type "mkv" the result is "xmkv".
            alias = alias.substring(0, 1) + type;
        }
    }

    @Override
    public void setIndex(int index) {
        this.order = index;
    }

    @Override
    public int getMediaType() {
        return 0;
    }

    @Override
    public long getLastModified() {
        // The cast to long comes before the multiply: int seconds times 1000 would overflow once
        // the value passes 2,147,483. An unset value of -1 gives -1000.
        return (long) modifiedSeconds * 1000;
    }

    @Override
    public boolean loadMetadata() {
        // Unlike loadDir, passes false and leaves the directory flag unchanged.
        return com.galnono.android.adb.GalnoNoAdbClient.createFile(path, false);
    }

    @Override
    public List list(FileFilter filter, TypedMap extra) {
        List<FileItem2> items = com.galnono.android.adb.GalnoNoAdbClient.listFiles(path);
        List<FileItem2> ret;
        // With no filter, the client's list is returned as is, and that may be null. With a
        // filter, a new list is returned, which is empty when the client gave null.
        if (filter != null)
            ret = new LinkedList<>();
        else
            ret = items;

        if (items != null) {
            for (FileItem2 item : items) {
                ((FileItem) item).parent2 = this;
                if (filter != null) {
                    if (filter.accept(item)) {
                        ret.add(item);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public boolean deleteQuietly() {
        return GalnoNoAdbClient.deleteFile(path, null);
    }

    @Override
    public boolean delete3(DeleteCallback pd) {
        return deleteQuietly();
    }

    @Override
    public boolean loadFromCache() {
        // Refreshes size, directory and hidden from a new stat; the modification time is left
        // unchanged. Returns false if the path cannot be statted.
        FileItem2 item = GalnoNoAdbClient.statFile(path);
        if (item == null) {
            return false;
        }
        size = item.getSize();
        directory = ((FileItem) item).directory;
        hidden = item.isFlagged();
        return true;
    }

    @Override
    public String getIdentifier() {
        return path;
    }

    @Override
    public long getTimestamp() {
        return (long) modifiedSeconds * 1000;
    }

    @Override
    public String toUrl() {
        return getIdentifier();
    }

    @Override
    public int getAccess() {
        return position;
    }

    @Override
    public InputStream openInputStream3(TypedMap extra) {
        return GalnoNoAdbClient.openInputStream(path);
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public long getModifiedTime() {
        return (long) modifiedSeconds * 1000;
    }

    @Override
    public String getTitle2() {
        if (customTitle != null) {
            return customTitle;
        }
        return name;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap extra) {
        return GalnoNoAdbClient.openOutputStream(path);
    }

    @Override
    public String getLocation() {
        return path;
    }

    /**
     * Leaves alias null and hidden false, while the field initializers set order and position to
     * -1.
     */
    public FileItem(String path, String name, long size, int lastModified, boolean directory) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.modifiedSeconds = lastModified;
        this.directory = directory;
    }
}
