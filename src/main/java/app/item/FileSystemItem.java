/*
 * Represents one path on the local file system and routes every metadata lookup and file operation
 * through RootShell. fromPath asks RootShell for the file's details and falls back to a bare item
 * built from the path alone. The public constructor builds fully described items from a type tag
 * whose first character marks directories ("d" or "e") and links ("e" or "l"). Listing sets each
 * child's parent3 back to this item, and loadFromCache refreshes size and flags in place. Times
 * are stored as whole seconds and reported in milliseconds.
 */
package app.item;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.RootShell;
import app.util2.TypedMap;
import file.filter.FileFilter;

public class FileSystemItem extends FileItem2 {
    private String path;
    private String name;
    private boolean isDirectory;
    private long size;
    /**
     * Whole seconds; -1 when unknown, which the time getters then report as -1000.
     */
    private int modifiedSeconds;
    private String displayTitle;
    private boolean isLink;
    /**
     * Milliseconds written by setTimestamp and read only by getTimestamp2, kept apart from
     * modifiedSeconds.
     */
    private long timestamp;

    /**
     * Sort key read by getPriority and written by setIndex; -1 until set.
     */
    public int sortIndex = -1;
    /**
     * Written by setSortOrder and returned by getAccess; -1 until set.
     */
    public int position = -1;

    /**
     * Its first character drives isDirectory and isLink in the full constructor, and setMimeType
     * keeps that character.
     */
    public String typeTag;

    /**
     * Set on each child by the parent's list call.
     */
    public FileItem2 parent3 = null;

    /**
     * A trailing slash marks a directory, and -1 for size and time means unknown until
     * loadFromCache or RootShell fills them in.
     */
    private FileSystemItem(String path) {
        this.path = path;
        this.name = PathUtils2.getName(path);
        this.isDirectory = path.endsWith("/");
        this.size = -1;
        this.typeTag = null;
        this.modifiedSeconds = -1;
        isLink = false;
    }

    /**
     * Returns null for paths that are not local. Any exception from RootShell is swallowed, so the
     * caller still gets a path-only item.
     */
    public static FileSystemItem fromPath(String path) {
        if (!PathUtils2.isLocalPath(path)) {
            return null;
        }

        FileSystemItem item = null;
        try {
            item = RootShell.getFileInfoWith(path, true);
        } catch (Exception e) {
        }

        if (item == null) {
            item = new FileSystemItem(path);
        }

        return item;
    }

    @Override
    public String getSubtitle() {
        return this.typeTag;
    }

    @Override
    public int getPriority() {
        return this.sortIndex;
    }

    @Override
    public String getPath2() {
        return null;
    }

    @Override
    public boolean isDirectory2() {
        return this.isDirectory;
    }

    @Override
    public boolean isFlagged() {
        return this.isLink;
    }

    @Override
    public long getSize() {
        return this.size;
    }

    @Override
    public List listAll() throws RemoteException2 {
        return this.list((FileFilter) null, null);
    }

    @Override
    public boolean loadDir() throws RemoteException2 {
        // Only when RootShell creates the directory is the item marked as a directory.
        if (RootShell.createDir(this.path, true)) {
            this.isDirectory = true;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean reload() throws RemoteException2 {
        // Creates every missing ancestor in turn, top-down. For "/a/b/" the split gives "", "a",
        // "b", and blank parts are skipped, so it checks "/a" and then "/a/b". It creates each one
        // getFileInfo cannot find and returns false at the first creation that fails.
        String[] ps = this.path.split("/");

        for (int i = 0; i < ps.length; ++i) {
            if (!AndroidUtils.isBlank(ps[i])) {
                StringBuilder sb = new StringBuilder("/");

                for (int j = 0; j <= i; ++j) {
                    if (!AndroidUtils.isBlank(ps[j])) {
                        sb.append(ps[j]);
                        if (j != i) {
                            sb.append("/");
                        }
                    }
                }

                if (RootShell.getFileInfo(sb.toString()) == null && !RootShell.createDir(sb.toString(), true)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean rename(String newName) throws RemoteException2 {
        // newName is taken as the full new path, and the name is re-derived from it; on failure
        // nothing changes.
        if (RootShell.renameFile(this.path, newName)) {
            this.path = newName;
            this.name = PathUtils2.getName(newName);
            return true;
        }

        return false;
    }

    @Override
    public void setSortOrder(int i) {
        this.position = i;
    }

    /**
     * Ignored; the modification time is set only by the constructor.
     */
    @Override
    public void setLastModified(long time) {
    }

    @Override
    public void setTitle(String title) {
        this.displayTitle = title;
    }

    @Override
    public void setMimeType(String type) {
        // Keeps the first character and replaces the rest: with typeTag "dfoo" and type "x" the
        // result is "dx". If either is empty nothing happens, so a null typeTag stays null.
        if (!AndroidUtils.isEmpty(type) && !AndroidUtils.isEmpty(this.typeTag)) {
            this.typeTag = this.typeTag.substring(0, 1) + type;
        }
    }

    @Override
    public void setIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public long getTimestamp2() {
        return this.timestamp;
    }

    /**
     * Combines whole seconds and a nanosecond part into milliseconds: seconds 5 and nanos
     * 250000000 give 5000 + 250 = 5250.
     */
    public void setTimestamp(long seconds, long nanos) {
        long time = seconds * 1000L;
        this.timestamp = time + nanos / 1000000L;
    }

    @Override
    public long getLastModified() {
        // The cast to long comes before the multiply, so large second counts don't overflow int.
        return (long) this.modifiedSeconds * 1000L;
    }

    @Override
    public boolean loadMetadata() throws RemoteException2 {
        // Makes the same RootShell call as loadDir but passes false as the second argument, and
        // changes no state.
        return RootShell.createDir(this.path, false);
    }

    @Override
    public List list(final FileFilter filter, TypedMap params) throws RemoteException2 {
        // With no filter, the RootShell list itself is returned, or null if RootShell gave null.
        // With a filter, a new list holds only the accepted children and is empty when RootShell
        // gave null. Every child is cast to FileSystemItem so its parent can be set.
        List<FileItem2> rst = RootShell.listDirectory(this.path);
        List<FileItem2> ret = rst;
        if (filter != null) {
            ret = new LinkedList();
        }

        if (rst != null) {
            for (FileItem2 item : rst) {
                FileSystemItem fsfi = (FileSystemItem) item;
                fsfi.parent3 = this;
                if (filter != null && filter.accept(item)) {
                    ret.add(item);
                }
            }
        }

        return (List) ret;
    }

    @Override
    public boolean deleteQuietly() {
        return RootShell.deleteFile(this.path, null);
    }

    @Override
    public boolean delete3(DeleteCallback listener) {
        return RootShell.deleteFile(this.path, listener);
    }

    @Override
    public boolean loadFromCache() {
        // Refreshes size and the directory and link flags from a fresh lookup, while time, type
        // tag and title keep their old values. Returns false and leaves the item untouched when
        // the path cannot be read.
        FileSystemItem item = RootShell.getFileInfo(this.path);
        if (item == null) {
            return false;
        } else {
            this.size = item.getSize();
            this.isDirectory = item.isDirectory;
            this.isLink = item.isFlagged();
            return true;
        }
    }

    @Override
    public String getIdentifier() {
        return this.path;
    }

    @Override
    public long getTimestamp() {
        return (long) this.modifiedSeconds * 1000L;
    }

    @Override
    public String toUrl() {
        return this.getIdentifier();
    }

    @Override
    public int getAccess() {
        return this.position;
    }

    @Override
    public InputStream openInputStream3(TypedMap params) {
        return RootShell.openInputStream2(this.path);
    }

    @Override
    public long getModifiedTime() {
        return (long) this.modifiedSeconds * 1000L;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        // A title set through setTitle wins over the name taken from the path.
        return this.displayTitle != null ? this.displayTitle : this.name;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap params) {
        return RootShell.openOutputStream(this.path);
    }

    @Override
    public String getLocation() {
        return this.path;
    }

    /**
     * typeTag must be non-null because its first character is tested: "d" marks a directory, "l" a
     * link, and "e" both.
     */
    public FileSystemItem(String path, String name, long size, String typeTag, int modifiedSeconds, int sortIndex, int position) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.typeTag = typeTag;
        this.modifiedSeconds = modifiedSeconds;
        this.sortIndex = sortIndex;
        this.position = position;
        this.isDirectory = typeTag.startsWith("d") || typeTag.startsWith("e");
        this.isLink = typeTag.startsWith("e") || typeTag.startsWith("l");
    }
}
