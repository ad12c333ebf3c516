/*
 * Presents a stored media folder as a read-only directory item that forwards identity, cache
 * loading and modification time to a FileItem2 created from its path. list either filters the
 * folder's direct children or, when subfolders is set, walks the whole tree and collects only
 * accepted files. getStats and loadThumbnail work on the list from listFiltered, while matchesType
 * and isPinned check whether this folder appears in the per-type top lists. Write, rename, delete
 * and stream operations return false or null, or do nothing.
 */
package mediascan;

import android.graphics.Bitmap;

import app.album.Pinnable;
import app.config.BookTopConfig;
import app.config.MusicTopConfig;
import app.config.PicTopConfig;
import app.config.VideoTopConfig;
import app.item.DeleteCallback;
import app.item.FileItem2;
import app.item.RemoteException2;
import app.sort.Timed;
import app.util2.PathUtils2;
import app.util2.TypedMap;
import file.filter.FileFilter;
import image.ImageLoader;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaFolder extends FileItem2 implements Pinnable, Timed {
    /**
     * Result of getStats: the number of listed items and the sum of their getSize values.
     */
    public static class FolderStats {
        public long size;
        public int count;

        public FolderStats(int count, long size) {
            this.size = size;
            this.count = count;
        }
    }

    private String path;
    private boolean subfolders;
    private FileItem2 delegate;
    /**
     * Optional prefix for getPath2; null for folders made with the two-argument constructor.
     */
    private String filter;

    public MediaFolder(String path, boolean subfolders) {
        this(path, subfolders, null);
    }

    /**
     * Uses FileItem2.equals, so the result depends on how that type compares items.
     */
    private boolean containsSelf(List items) {
        for (FileItem2 item : (List<FileItem2>) items) {
            if (item.equals(this)) return true;
        }
        return false;
    }

    // Walks the folder tree; files are only collected when a filter accepts them
    private void collectFiltered(FileItem2 folder, FileFilter filter, List list) throws RemoteException2 {
        // Nested directories are listed with null arguments; directories are descended but never
        // added, so a null filter collects nothing.
        List items = folder.list(null, null);
        if (items != null) {
            for (FileItem2 item : (List<FileItem2>) items) {
                if (item.isDirectory2()) {
                    collectFiltered(item, filter, list);
                } else {
                    if (filter != null && filter.accept(item)) {
                        list.add(item);
                    }
                }
            }
        }
    }

    @Override
    public String getPath2() {
        // With a filter, its text is placed directly before the identifier: filter "a:" and
        // identifier "/x" give "a:/x".
        return filter != null ? filter + getIdentifier() : null;
    }

    public MediaFolder(String path, boolean subfolders, String filter) {
        this.path = path;
        delegate = FileItem2.create(path);
        this.subfolders = subfolders;
        this.filter = filter;
    }

    public FolderStats getStats(FileFilter filter) {
        try {
            List pics = listFiltered(filter);
            long size = 0;
            int count = 0;
            // The update clause adds each item's size while the body counts it: two items of 100
            // and 250 bytes give count 2 and size 350. A RemoteException2 yields null rather than
            // zero stats.
            for (Iterator iterator = pics.iterator(); iterator.hasNext(); size = size + ((FileItem2) iterator.next()).getSize()) {
                ++count;
            }
            return new FolderStats(count, size);
        } catch (RemoteException2 e) {
            e.printStackTrace();
            return null;
        }
    }

    public Bitmap loadThumbnail(FileFilter filter) {
        // isDirectory2 returns true in this class, so the check passes here; the first listed item
        // supplies the thumbnail, and an empty list or a RemoteException2 gives null.
        if (isDirectory2()) {
            try {
                List pics = listFiltered(filter);
                if (pics.size() > 0) {
                    return ImageLoader.loadBitmapSync(((FileItem2) pics.get(0)).getIdentifier(), null);
                }
            } catch (RemoteException2 e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean isSubfolders() {
        return subfolders;
    }

    public boolean matchesType(int type) {
        // Type 1 checks PicTopConfig, 2 MusicTopConfig, 3 VideoTopConfig and 4 BookTopConfig; any
        // other value returns false.
        switch (type) {
            case 1:
                return containsSelf(PicTopConfig.getInstance().getItems());
            case 4:
                return containsSelf(BookTopConfig.getInstance().getItems());
            case 3:
                return containsSelf(VideoTopConfig.getInstance().getItems());
            case 2:
                return containsSelf(MusicTopConfig.getInstance().getItems());
            default:
                return false;
        }
    }

    @Override
    public List list(FileFilter filter, TypedMap args) throws RemoteException2 {
        // The delegate is listed unfiltered; filtering happens below so each mode can apply its
        // own rule.
        List items = delegate.list(null, args);
        List list = new ArrayList();
        if (items != null) {
            // Without subfolders, a null filter accepts every direct child, directories included.
            if (!subfolders) {
                for (FileItem2 item : (List<FileItem2>) items) {
                    if (filter == null || filter.accept(item)) {
                        list.add(item);
                    }
                }
            } else {
                for (FileItem2 item : (List<FileItem2>) items) {
                    // With subfolders, directories are descended rather than added and files need
                    // a non-null filter that accepts them, so a null filter gives an empty result.
                    if (item.isDirectory2()) {
                        collectFiltered(item, filter, list);
                    } else if (filter != null && filter.accept(item)) {
                        list.add(item);
                    }
                }
            }
        }
        return list;
    }

    @Override
    public boolean rename(String newName) {
        return false;
    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public String getIdentifier() {
        // Identity comes from the delegate, while toUrl and getLocation return the raw constructor
        // path, so the two can differ.
        return delegate.getIdentifier();
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        return PathUtils2.getName(getIdentifier());
    }

    @Override
    public boolean isDirectory2() {
        return true;
    }

    @Override
    public boolean reload() {
        return false;
    }

    @Override
    public boolean loadDir() {
        return false;
    }

    @Override
    public void setLastModified(long lastModified) {

    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap args) {
        return null;
    }

    @Override
    public InputStream openInputStream3(TypedMap args) {
        return null;
    }


    @Override
    public boolean isPinned() {
        // True when this folder appears in any of the four top lists.
        return containsSelf(PicTopConfig.getInstance().getItems()) ||
                containsSelf(VideoTopConfig.getInstance().getItems()) ||
                containsSelf(MusicTopConfig.getInstance().getItems()) ||
                containsSelf(BookTopConfig.getInstance().getItems());
    }

    @Override
    public boolean delete3(DeleteCallback callback) {
        return false;
    }

    @Override
    public boolean loadFromCache() {
        return delegate.loadFromCache();
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public long getLastModified() {
        return delegate.getLastModified();
    }

    @Override
    public long getModifiedTime() {
        return 0;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public String getLocation() {
        return path;
    }

    @Override
    public String toUrl() {
        return path;
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }
}
