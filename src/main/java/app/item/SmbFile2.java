/*
 * Represents one entry on an SMB connection and hands all network work to SmbPluginBridge.
 * Creation follows three paths: a connection root titled from its SmbConnection, a CacheManager
 * hit, or a placeholder built from the path. loadDir, loadMetadata and loadFromCache refresh the
 * fields from getFileInfo. SMB items keep no flag or extra data: isFlagged is false, parseExtra
 * does nothing, and encodeExtra and getExtraData return null. The path doubles as identifier and
 * location, so renaming changes equality.
 */
package app.item;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.filecache.CacheEntry;
import app.filecache.CacheManager;
import app.smb.SmbConnection;
import app.smb.SmbPluginBridge;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.TypedMap;
import file.filter.FileFilter;
import com.galnono.android.galnono.fvvideoplayer.R;

public class SmbFile2 extends MediaItem {
    private boolean directory = false;
    private String title = null;
    /**
     * Serves as identifier and location; rename replaces it.
     */
    private String path = null;
    private long modifiedTime = 0;
    private long size = 0;

    private SmbFile2(String path) {
        this.path = path;
    }

    /**
     * Returns null for non-SMB paths. A root becomes a directory titled by the connection's
     * showName when one is found. A cache hit copies the CacheEntry. Any other path gets zero size
     * and time, with a trailing slash marking a directory.
     */
    public static FileItem2 create(String path) {
        if (!PathUtils2.isSmbPath(path))
            return null;
        if (PathUtils2.isConnectionRoot(path)) {
            SmbFile2 smbFile = new SmbFile2(path);
            smbFile.directory = true;
            smbFile.title = PathUtils2.getName(path);
            SmbConnection config = SmbConnection.findConnection(path);
            if (config != null) {
                smbFile.title = config.showName;
            }
            smbFile.size = 0;
            smbFile.modifiedTime = 0;
            return smbFile;
        }

        CacheEntry cacheEntry = CacheManager.getInstance().getFile(path);
        if (cacheEntry == null) {
            SmbFile2 smbFile = new SmbFile2(path);
            smbFile.directory = path.endsWith("/");
            smbFile.title = PathUtils2.getName(path);
            smbFile.size = 0;
            smbFile.modifiedTime = 0;
            return smbFile;
        }

        SmbFile2 smbFile = new SmbFile2(path);
        smbFile.directory = cacheEntry.isDir == 1;
        smbFile.title = cacheEntry.name;
        // parseExtra ignores its input here, so reservedContent has no effect on SMB items.
        smbFile.parseExtra(cacheEntry.reservedContent);
        smbFile.size = cacheEntry.size;
        smbFile.modifiedTime = cacheEntry.modifiedTime;
        return smbFile;
    }

    @Override
    public String getPath2() {
        return path;
    }

    @Override
    public boolean isDirectory2() {
        return directory;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getSize() {
        // Both branches return the stored size without a network call.
        if (!AndroidUtils.isMainThread() && !directory) {
            return size;
        }
        return size;
    }

    @Override
    public boolean loadDir() throws RemoteException2 {
        // Calls createFile with true; on success the item is marked a directory, and size and time
        // change only if getFileInfo returns data. When createFile fails, it returns false and
        // changes nothing.
        boolean ok = SmbPluginBridge.createFile(path, true);
        if (ok) {
            boolean ok2 = ok;
            if (ok2) {
                SmbFile2 dirInfo = SmbPluginBridge.getFileInfo(path);
                this.directory = true;
                if (dirInfo != null) {
                    this.modifiedTime = dirInfo.modifiedTime;
                    this.size = dirInfo.size;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean reload() throws RemoteException2 {
        return loadDir();
    }

    @Override
    public boolean rename(String newName) throws RemoteException2 {
        // On success newName becomes the path and identifier, and its last segment becomes the
        // title.
        boolean ok = SmbPluginBridge.renameFile(this.getLocation(), newName);
        if (ok) {
            this.path = newName;
            this.title = PathUtils2.getName(newName);
            return true;
        }
        return false;
    }

    @Override
    public void setLastModified(long lastModified) {
        // The local field is set after the bridge call without reading any result from it.
        SmbPluginBridge.setModifyTime(path, lastModified);
        modifiedTime = lastModified;
    }

    @Override
    public void setTitle(String title) {
        // The title field changes for every item. For a connection root whose config has a
        // different showName, the config is also changed, then loadConnections and saveConnections
        // run.
        this.title = title;
        if (PathUtils2.isConnectionRoot(path)) {
            SmbConnection config = SmbConnection.findConnection(path);
            if (config != null && !config.showName.equals(title)) {
                config.showName = title;
                List<SmbConnection> ftpConfigs = SmbConnection.loadConnections();
                SmbConnection.saveConnections(ftpConfigs);
            }
        }
    }

    @Override
    public int getMediaType() {
        return R.drawable.home_smb;
    }

    public void parseExtra(String extra) {

    }

    @Override
    public long getLastModified() {
        return modifiedTime;
    }

    @Override
    public boolean loadMetadata() throws RemoteException2 {
        // There is no retry here: if getFileInfo returns null the call still succeeds, marking the
        // item a file but keeping the old size and time.
        boolean ok = SmbPluginBridge.createFile(path, false);
        if (ok) {
            SmbFile2 info = SmbPluginBridge.getFileInfo(path);
            this.directory = false;
            if (info != null) {
                this.modifiedTime = info.modifiedTime;
                this.size = info.size;
            }
            return true;
        }
        return false;
    }

    @Override
    public String encodeExtra() {
        // The base version returns null.
        return super.encodeExtra();
    }

    @Override
    public List list(FileFilter fileFilter, TypedMap extras) throws RemoteException2 {
        // A null listing is returned as null. Entries the filter rejects are dropped, a null
        // filter keeps every entry, and errors while filtering become RemoteException2.
        List<SmbFile2> files = SmbPluginBridge.listFiles(path);
        if (files == null) return null;
        List res = new ArrayList();
        try {
            for (SmbFile2 f : files) {
                if (fileFilter != null && !fileFilter.accept(f)) {
                    continue;
                }
                res.add(f);
            }
            return res;
        } catch (Exception e) {
            throw new RemoteException2(e.getMessage());
        }
    }

    @Override
    public boolean delete3(DeleteCallback callback) {
        // A directory goes to deleteFolder in one call without listing its children first;
        // onDeleted fires only for this item and only on success.
        boolean success = false;
        if (!directory) {
            success = SmbPluginBridge.deleteFile(path);
        } else {
            success = SmbPluginBridge.deleteFolder(path);
        }
        if (callback != null && success) {
            callback.onDeleted(this);
        }
        return success;
    }

    @Override
    public boolean loadFromCache() {
        // Copies directory, size and time from getFileInfo's result, leaving title and path
        // unchanged; returns false and changes nothing when no info exists.
        SmbFile2 cacheEntry = SmbPluginBridge.getFileInfo(path);
        if (cacheEntry == null) {
            return false;
        }
        this.directory = cacheEntry.directory;
        this.size = cacheEntry.size;
        this.modifiedTime = cacheEntry.modifiedTime;
        return true;
    }

    @Override
    public String getIdentifier() {
        return path;
    }

    @Override
    public long getTimestamp() {
        return modifiedTime;
    }

    @Override
    public String toUrl() {
        String url = path;
        try {
            SmbConnection config = SmbConnection.findConnection(path);
            if (config != null) {
                url = "smb://" + config.getHost() + PathUtils2.getRelativePath(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    @Override
    public InputStream openInputStream3(TypedMap extras) {
        // The "offset" extra is handed to the bridge as the offset, or 0 when the map or key is
        // absent.
        long offset = extras != null && extras.containsKey("offset") ? extras.getLong("offset") : 0;
        return SmbPluginBridge.getInputStream(path, offset);
    }

    @Override
    public long getModifiedTime() {
        return modifiedTime;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        return title;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap extras) {
        long offset = extras != null && extras.containsKey("offset") ? extras.getLong("offset") : 0;
        return SmbPluginBridge.getOutputStream(path, offset);
    }

    @Override
    public String getLocation() {
        return path;
    }

    /**
     * Builds a populated item directly, bypassing connection and cache lookups.
     */
    public SmbFile2(String path, String title, boolean directory, long modifiedTime, long size) {
        this.path = path;
        this.title = title;
        this.directory = directory;
        this.modifiedTime = modifiedTime;
        this.size = size;
    }
}
