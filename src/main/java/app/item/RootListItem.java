/*
 * Fixed directory at the top of the browsing tree that holds no data of its own. It has no size,
 * time, title or streams, and it refuses rename, delete and creation. Listing builds a fresh list
 * with the file system root "/" first, followed by the network disk items kept in AppSettings2,
 * and ignores the filter and params.
 */
package app.item;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.util2.PathUtils2;
import app.util2.TypedMap;
import com.galnono.android.AppSettings2;
import file.filter.FileFilter;

public class RootListItem extends FileItem2 {
    private String path;

    public RootListItem(String path) {
        this.path = path;
    }

    /**
     * Null unless the path is a root path.
     */
    public static RootListItem fromPath(String path) {
        if (!PathUtils2.isRootPath(path)) {
            return null;
        }
        return new RootListItem(path);
    }

    @Override
    public String getPath2() {
        return null;
    }

    @Override
    public boolean isDirectory2() {
        return true;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getSize() {
        return 0L;
    }

    @Override
    public boolean loadDir() {
        return false;
    }

    @Override
    public boolean reload() {
        return false;
    }

    @Override
    public boolean rename(String newName) {
        return false;
    }

    @Override
    public void setLastModified(long time) { }

    @Override
    public void setTitle(String title) { }

    @Override
    public long getLastModified() {
        return 0L;
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    @Override
    public List list(FileFilter filter, TypedMap params) {
        // A new list is built on each call, so callers may change it, and the filter is not
        // applied.
        List<FileItem2> mdisks = new ArrayList<>();
        mdisks.add(FileItem2.create("/"));
        mdisks.addAll(AppSettings2.getInstance().getNetdiskItems());
        return mdisks;
    }

    @Override
    public boolean delete3(DeleteCallback listener) {
        return false;
    }

    @Override
    public boolean loadFromCache() {
        // Always reports success, since there is nothing to load.
        return true;
    }

    @Override
    public String getIdentifier() {
        return path;
    }

    @Override
    public long getTimestamp() {
        return 0L;
    }

    @Override
    public String toUrl() {
        return getIdentifier();
    }

    @Override
    public InputStream openInputStream3(TypedMap params) {
        return null;
    }

    @Override
    public long getModifiedTime() {
        return 0L;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        return null;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap params) {
        return null;
    }

    @Override
    public String getLocation() {
        return path;
    }
}
