package app.item;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import callback.ListCallback;
import app.history.HistoryManager;
import app.sort.ChildItem;
import app.util2.FileUtils;
import app.util2.PathUtils2;
import app.util2.TypedMap;
import file.filter.FileFilter;
import me.gujun.android.taggroup.Tag;

public class HistoryFile extends FileItem2 implements Tag, ChildItem, ExtraItem.LinkChecker {

    private String text;
    public String path;
    public String title;
    public String type;
    public long lastAccessed;
    public long timestamp;
    private boolean folder;

    /**
     * Root constructor: only path and folder are set, so type, title and text stay null. getText
     * then falls back to the path, and getTitle returns "".
     */
    public HistoryFile(String path) {
        this.path = path;
        folder = true;
    }

    public HistoryFile(String type, String title, String path) {
        folder = false;
        this.type = type;
        this.title = title;
        // The stored path is never null; a null argument becomes "".
        this.path = path != null ? path : "";
        this.timestamp = System.currentTimeMillis();

        // A path with a scheme shows only its last name as text. Otherwise the path is resolved to
        // an item and that item's URL is shown. If nothing resolves, text stays null and getText
        // uses getLocation.
        if (PathUtils2.hasScheme(path)) {
            this.text = PathUtils2.getName(path);
        } else {
            FileItem2 file = FileItem2.create(path);
            if (file != null)
                this.text = file.toUrl();
        }

        // Replaces the value set above, so only type "folder" makes an entry a directory. "file"
        // and any other type do not.
        folder = "folder".equals(type);
    }

    public static FileItem2 create(String path) {
        if ("history://".equals(path)) {
            return new HistoryFile(path);
        }
        return null;
    }

    public long getLastAccessed() {
        return this.lastAccessed;
    }

    public String getType() {
        return this.type;
    }

    public void setLastAccessed(long lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    @Override
    public String getPath2() {
        return null;
    }

    @Override
    public boolean isDirectory2() {
        return folder;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getSize() {
        return 0;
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
    public boolean rename(String target) {
        return false;
    }

    @Override
    public void setLastModified(long newLastModified) {

    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || !(o instanceof HistoryFile))
            return false;
        // Items are equal when lastAccessed matches, whatever their paths. Two entries never given
        // setLastAccessed both hold 0 and compare equal.
        return ((HistoryFile) o).lastAccessed == this.lastAccessed;
    }

    @Override
    public long getChildId() {
        // Uses the same field as equals, so equal items also share a child id.
        return getLastAccessed();
    }

    @Override
    public long getLastModified() {
        // Reports the creation time set by the entry constructor. For the root it is 0.
        return getTimestamp();
    }

    @Override
    public CharSequence getTagText() {
        return getTitle();
    }

    @Override
    public String getText() {
        return text != null ? text : getLocation();
    }

    @Override
    public String getTitle() {
        return title != null ? title : "";
    }

    @Override
    public boolean isLinkedFileExists() {
        // Only "folder" and "file" entries on remote paths are checked, using matchesFileType with
        // the expected directory flag. Every other entry counts as existing.
        boolean isFolder = "folder".equals(type);
        if ((isFolder || "file".equals(type)) && PathUtils2.isRemotePath(path)) {
            return FileUtils.matchesFileType(path, isFolder);
        }

        return true;
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    @Override
    public List list(FileFilter filter, TypedMap task) {
        // The limit is -1 when the task has no "limit" key. The filter argument is not passed to
        // the query.
        int limit = task.getIntOr("limit", -1);

        return HistoryManager.getInstance().query(null, limit, -1L, false,
                (ListCallback) task.get("partial_listener"), null);
    }

    @Override
    public boolean delete3(DeleteCallback callback) {
        // Counts as success only when HistoryManager reports exactly one removed row. The callback
        // fires only in that case.
        long ret = HistoryManager.getInstance().delete(this);

        if (callback != null && ret == 1)
            callback.onDeleted(this);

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
    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public String toUrl() {
        return this.getLocation();
    }

    @Override
    public InputStream openInputStream3(TypedMap task) {
        return null;
    }

    @Override
    public long getModifiedTime() {
        return 0;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        return getTitle();
    }

    @Override
    public OutputStream openOutputStream2(TypedMap task) {
        return null;
    }

    @Override
    public String getLocation() {
        return path;
    }

}
