/*
 * Base type for every browsable item. A static factory maps a path string to a concrete item type
 * by testing path kinds in a fixed order, and subclasses supply title, size, listing, deletion,
 * streams and metadata loading. Identity is the case-insensitive identifier, which equals and
 * hashCode both use, so items whose identifiers differ only in letter case are equal and hash
 * alike. A lazily created TypedMap holds per-item extras. Convenience methods route to list and
 * delete3 with null arguments, so implementations must accept null filters, extras and callbacks.
 */
package app.item;

import com.galnono.android.adb.GalnoNoAdbClient;
import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import app.album.BucketItem;
import app.album.LocalAlbumFile;
import app.album.MediaAlbumFile;
import app.album.VideoAlbum;
import app.source.LocalFile;
import app.filecache.CachedFile;
import app.util2.PathUtils2;
import app.util2.TypedMap;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.task.BaseTask;
import file.filter.FileFilter;
import usb.UsbFile;

public abstract class FileItem2 implements ExtraItem {
    /**
     * Stays null until the first putExtra; the readers below treat null as an empty map.
     */
    protected TypedMap extras = null;
    /**
     * Subclasses may set this; clearParent resets it to null.
     */
    protected HistoryFile parent = null;

    /**
     * Returns null for a null path, for an unmatched path, and for zip, FTP, WebDAV or SMB paths
     * whose factory fails. The first matching kind test wins, so the order of the branches decides
     * which type claims a path that satisfies several tests.
     */
    public static FileItem2 create(String path) {
        if (path == null)
            return null;
        if (PathUtils2.isLocalPath(path)) {
            try {
                // Both sides of the prefix tests are normalized, so the path and the data/obb
                // directories are compared in the same form.
                String base = PathUtils2.normalizePath(path);
                // Paths under the Android data or obb directories
                if (StoragePaths.androidDataDir != null && base.startsWith(PathUtils2.normalizePath(StoragePaths.androidDataDir))
                        || StoragePaths.obbDir != null && base.startsWith(PathUtils2.normalizePath(StoragePaths.obbDir))) {
                    // Redirects to FileItem.create2 only when no task is running or its type is
                    // neither 5 nor 10, an ADB connection is up, and the path does not contain
                    // this app's own package name; otherwise control drops to LocalFile.
                    if ((BaseTask.getCurrentTask() == null
                            || BaseTask.getCurrentTask().getTaskType() != 5
                            && BaseTask.getCurrentTask().getTaskType() != 10)
                            && GalnoNoAdbClient.isConnected()
                            && !path.contains(FooApp.context.getPackageName()))
                        return FileItem.create2(path);
                }
            } catch (Exception e) {
                // A failure in the data/obb check is logged, and the path is still handed to
                // LocalFile below.
                e.printStackTrace();
            }

            return LocalFile.fromPath(path);
        } else if (PathUtils2.isBookPath(path))
            return BookFile.fromPath(path);
        else if (PathUtils2.isMusicPath(path))
            return MusicFile.fromPath(path);
        else if (PathUtils2.isPicturePath(path))
            return PictureFile.fromPathIfValid(path);
        else if (PathUtils2.isVideoPath(path))
            return VideoItem.create3(path);
        else if (PathUtils2.isLocalAlbumPath(path))
            return LocalAlbumFile.fromPath(path);
        else if (PathUtils2.isMediaAlbumPath(path))
            return MediaAlbumFile.create4(path);
        else if (PathUtils2.isVideoAlbumPath(path))
            return VideoAlbum.fromPath(path);
        else if (PathUtils2.isBucketPath(path))
            return BucketItem.fromPath(path);
        else if (PathUtils2.isAppPath(path))
            return AppEntry.fromUri(path);
        else if (PathUtils2.isApkPath(path))
            return ApkEntry.fromPath(path);
        else if (PathUtils2.isZipPath(path)) {
            try {
                // Any exception while opening the archive entry yields null instead of
                // propagating.
                return ZipEntry2.open(path, null, null);
            } catch (Exception e) {
                return null;
            }
        } else if (PathUtils2.isNetdiskPath(path))
            return NetdiskFile.fromPath(path);
        else if (PathUtils2.isRootListPath(path))
            return RootListItem.fromPath(path);
        else if (PathUtils2.isFtpPath(path)) {
            FileItem2 item = FtpFile.create(path);
            if (item == null) {
                return null;
            }
            // FTP, WebDAV and SMB items are wrapped in a CachedFile; a null from the protocol
            // factory returns null before the MediaItem cast is reached.
            return new CachedFile((MediaItem) item);
        } else if (PathUtils2.isWebdavPath(path)) {
            FileItem2 item = WebdavFile.create(path);
            if (item == null) {
                return null;
            }
            return new CachedFile((MediaItem) item);
        } else if (PathUtils2.isSmbPath(path)) {
            FileItem2 item = SmbFile2.create(path);
            if (item == null) {
                return null;
            }
            return new CachedFile((MediaItem) item);
        } else if (PathUtils2.isHistoryPath(path)) {
            return HistoryFile.create(path);
        } else if (PathUtils2.isBookmarkPath(path)) {
            return BookmarkItem.create(path);
        } else if (PathUtils2.isUsbPath(path)) {
            return UsbFile.fromPath(path);
        } else if (path.startsWith("content://") || path.startsWith("CONTENT://")) {
            return ContentItem.parseUri(path);
        } else if (path.startsWith("workflow://")) {
            return new WorkflowEntry(path);
        } else if (path.startsWith("action://")) {
            return new ActionItem(path);
        } else if (path.startsWith("widget://")) {
            return new WidgetItem(path);
        } else if (path.startsWith("data:")) {
            return new DataUriItem(path);
        }
        return null;
    }

    public abstract String getTitle2();

    public abstract boolean isDirectory2();

    public abstract boolean isFlagged();

    public abstract long getSize();

    public abstract boolean loadDir() throws RemoteException2;

    public abstract boolean reload() throws RemoteException2;

    public abstract boolean rename(String newTitle) throws RemoteException2;

    public abstract void setLastModified(long lastModified);

    public abstract void setTitle(String title);

    public abstract long getLastModified();

    /**
     * The constant and no-op defaults from here on let subclasses override only what they support.
     */
    public String getSubtitle() {
        return null;
    }

    public int getIconRes() {
        return 0;
    }

    public int getViewType() {
        return -1;
    }

    public abstract boolean loadMetadata() throws RemoteException2;

    public abstract String getPath2();

    /** The path as shown to the user, such as in notifications. */
    public String getDisplayPath() {
        return getIdentifier();
    }

    /**
     * Returns defaultPath only when getPath2 yields null; an empty path is returned as is.
     */
    public String getPathOrDefault(String defaultPath) {
        String path = getPath2();
        if (path != null)
            return path;
        return defaultPath;
    }

    public int getPriority() {
        return -1;
    }

    public int getAccess() {
        return -1;
    }

    public boolean isUnselectable() {
        return false;
    }

    public boolean isVirtual() {
        return false;
    }

    /**
     * These setters do nothing here, so a value passed to an item that does not override them is
     * dropped.
     */
    public void setSortOrder(int sortOrder) {
    }

    public void setSelected(boolean selected) {
    }

    public void setSize(long size) {
    }

    public void setCreatedTime(long time) {
    }

    public void setMimeType(String mimeType) {
    }

    public void setIndex(int index) {
    }

    public void setUri(Uri uri) {
    }

    /**
     * Opened from a list in the ValueComparator order (FileContentWidget). None of the item types
     * keeps an access time of its own, so nothing changes here.
     */
    public void markAccessed() {
    }

    @Override
    public boolean equals(Object obj) {
        // Equality needs a non-null identifier on this item; an item with a null identifier is
        // equal only to itself, which matches the identity fallback in hashCode.
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof FileItem2)) {
            return false;
        }

        String id = getIdentifier();
        if (id != null) {
            // Case-insensitive, so "/Movies/A.mkv" and "/movies/a.mkv" identify the same item.
            return id.equalsIgnoreCase(((FileItem2) obj).getIdentifier());
        }
        return false;
    }

    @Override
    public int hashCode() {
        String id = getIdentifier();
        if (id == null) {
            // The identity hash keeps hashCode consistent with equals when there is no identifier.
            return System.identityHashCode(this);
        }
        int h = 0;
        for (int i = 0; i < id.length(); i++) {
            // Folds each char the way equalsIgnoreCase compares it, upper then lower, so ids equal
            // ignoring case hash alike: "Ab" and "aB" both give 31*97+98 = 3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
        }
        return h;
    }

    @Override
    public Object getExtra(String key) {
        // Null when no extra was ever stored.
        return extras == null ? null : extras.get(key);
    }

    @Override
    public String getTextForFilter() {
        // Filtering and ordering both use the title; a null title reaches the caller unchanged.
        return this.getTitle2();
    }

    @Override
    public String getTextForOrder() {
        return this.getTitle2();
    }

    public abstract List list(FileFilter fileFilter, TypedMap extras) throws RemoteException2;

    public abstract boolean delete3(DeleteCallback callback);

    public abstract boolean loadFromCache();

    public abstract String getIdentifier();

    public abstract long getTimestamp();

    public abstract String toUrl();

    public abstract InputStream openInputStream3(TypedMap extras);

    public abstract long getModifiedTime();

    public abstract String getExtraData();

    public abstract OutputStream openOutputStream2(TypedMap extras);

    public abstract String getLocation();

    public String encodeExtra() {
        return null;
    }

    public List listAll() throws RemoteException2 {
        // Passes null for both filter and extras, so every implementation must accept them as
        // null.
        return list(null, null);
    }

    public List listFiltered(FileFilter fileFilter) throws RemoteException2 {
        return list(fileFilter, null);
    }

    public boolean deleteQuietly() {
        // A null callback means no per-item notifications.
        return delete3(null);
    }

    @Override
    public Object putExtra(String key, Object value) {
        // The map is created on first write, so items that never receive extras carry no map.
        if (this.extras == null) {
            this.extras = new TypedMap();
        }

        return extras.putValue(key, value);
    }

    public void removeExtra(String key) {
        if (this.extras != null) {
            extras.remove(key);
        }
    }

    public void clearParent() {
        this.parent = null;
    }
}
