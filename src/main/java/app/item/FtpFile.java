/*
 * Represents one entry on an FTP or SFTP connection and hands all network work to FtpPluginBridge.
 * The factory fills the fields from the connection's FtpConfig for a root, from a CacheManager
 * entry when one exists, or from the path alone otherwise. loadDir, loadMetadata and loadFromCache
 * later refresh the fields from the bridge's getFileInfo. The flagged state and an extra string
 * travel together as one "flag@@@data" string, read by parseExtra and written by encodeExtra.
 * Path, identifier and location are the same string, so renaming changes the item's equality and
 * hash.
 */
package app.item;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.ftp.FtpConfig;
import app.ftp.FtpPluginBridge;
import app.filecache.CacheEntry;
import app.filecache.CacheManager;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.TypedMap;
import file.filter.FileFilter;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FtpFile extends MediaItem {
    /**
     * Set at creation, then overwritten by loadDir (true), loadMetadata (false) or loadFromCache.
     */
    private boolean directory = false;
    private String title = null;
    /**
     * Round-trips through the cache's reserved content via parseExtra and encodeExtra.
     */
    private boolean flagged = false;
    private String extraData = null;
    /**
     * Also the identifier, so FileItem2.equals compares FTP items by path, ignoring case.
     */
    private String path = null;
    private long modifiedTime = 0;
    private long size = 0;

    private FtpFile(String path) {
        this.path = path;
    }

    /**
     * Returns null for non-FTP paths. A connection root is a directory titled by the config's
     * showName when a config is found; a cache hit takes type, name, size, time and extras from
     * the CacheEntry; any other path becomes a placeholder with zero size and time.
     */
    public static FileItem2 create(String path) {
        if (!PathUtils2.isFtpPath(path))
            return null;
        if (PathUtils2.isConnectionRoot(path)) {
            FtpFile ftpFile = new FtpFile(path);
            ftpFile.directory = true;
            ftpFile.title = PathUtils2.getName(path);
            FtpConfig config = FtpConfig.findByName(path);
            if (config != null) {
                ftpFile.title = config.showName;
            }
            ftpFile.flagged = false;
            ftpFile.extraData = null;
            ftpFile.size = 0;
            ftpFile.modifiedTime = 0;
            return ftpFile;
        }

        CacheEntry cacheEntry = CacheManager.getInstance().getFile(path);
        if (cacheEntry == null) {
            FtpFile ftpFile = new FtpFile(path);
            // Without cache data a trailing slash is the only directory hint: "/a/movies/" is a
            // directory and "/a/movies" is not.
            ftpFile.directory = path.endsWith("/");
            ftpFile.title = PathUtils2.getName(path);
            ftpFile.flagged = false;
            ftpFile.extraData = null;
            ftpFile.size = 0;
            ftpFile.modifiedTime = 0;
            return ftpFile;
        }

        FtpFile ftpFile = new FtpFile(path);
        // The cache stores the directory flag as an int, where 1 means directory.
        ftpFile.directory = cacheEntry.isDir == 1;
        ftpFile.title = cacheEntry.name;
        ftpFile.parseExtra(cacheEntry.reservedContent);
        ftpFile.size = cacheEntry.size;
        ftpFile.modifiedTime = cacheEntry.modifiedTime;
        return ftpFile;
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
        return flagged;
    }

    @Override
    public long getSize() {
        // Both branches return the stored size; no network request is made.
        if (!AndroidUtils.isMainThread() && !directory) {
            return size;
        }
        return size;
    }

    @Override
    public List listAll() throws RemoteException2 {
        return super.listAll();
    }

    @Override
    public boolean loadDir() throws RemoteException2 {
        // Calls createFile with true, then marks the item a directory and clears flagged; size and
        // time change only when getFileInfo returns data. When createFile fails, it returns false
        // and changes nothing.
        boolean ok = FtpPluginBridge.createFile(path, true);
        if (ok) {
            boolean ok2 = ok;
            if (ok2) {
                FtpFile dirInfo = FtpPluginBridge.getFileInfo(path);
                this.directory = true;
                this.flagged = false;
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
        // Reload is a full loadDir, so on success the item becomes a directory.
        return loadDir();
    }

    @Override
    public boolean rename(String newName) throws RemoteException2 {
        // The bridge renames from the current location. On success newName becomes the path and
        // identifier, and its last segment becomes the title, so newName is used as a full path.
        boolean ok = FtpPluginBridge.renameFile(this.getLocation(), newName);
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
        FtpPluginBridge.setModifyTime(path, lastModified);
        modifiedTime = lastModified;
    }

    @Override
    public void setTitle(String title) {
        // Only acts on a connection root whose config has a different showName; that config's
        // showName is changed, then loadConfigs and saveConfigs run.
        if (PathUtils2.isConnectionRoot(path)) {
            FtpConfig config = FtpConfig.findByName(path);
            if (config != null && !config.showName.equals(title)) {
                config.showName = title;
                List<FtpConfig> ftpConfigs = FtpConfig.loadConfigs();
                FtpConfig.saveConfigs(ftpConfigs);
            }
        }
    }

    @Override
    public int getMediaType() {
        // Chooses the SFTP or FTP icon resource according to the connection type.
        return FtpConfig.isSftp(path) ? R.drawable.home_sftp : R.drawable.home_ftp;
    }

    // Extra is stored as "<flagged>@@@<extraData>"
    public void parseExtra(String extra) {
        // Example: "true@@@abc" gives flagged true and extraData "abc". Empty input only clears
        // flagged. Input without the separator, such as "true", sets flagged and then fails on
        // split[1]; the exception is swallowed, so extraData keeps its previous value.
        try {
            if (AndroidUtils.isEmpty(extra)) {
                flagged = false;
                return;
            }
            String[] split = extra.split("@@@");
            flagged = Boolean.parseBoolean(split[0]);
            extraData = split[1];
        } catch (Exception e) {
        }
    }

    @Override
    public long getLastModified() {
        return modifiedTime;
    }

    @Override
    public boolean loadMetadata() throws RemoteException2 {
        // Calls createFile with false; on success the item becomes an unflagged file. If
        // getFileInfo first returns null it is retried once after 200 ms, and true is returned
        // even when both attempts yield nothing, leaving size and time as they were.
        boolean ok = FtpPluginBridge.createFile(path, false);
        if (ok) {
            FtpFile info = FtpPluginBridge.getFileInfo(path);
            if (info == null) {
                AndroidUtils.sleepMillis(200);
                info = FtpPluginBridge.getFileInfo(path);
            }
            this.directory = false;
            this.flagged = false;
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
        // An unflagged item encodes to null. A flagged item with null extraData encodes to
        // "true@@@null".
        if (!flagged) {
            return null;
        }
        return flagged + "@@@" + extraData;
    }

    @Override
    public List list(FileFilter fileFilter, TypedMap extras) {
        try {
            // A null listing from the bridge is passed on as null, not as an empty list. Entries
            // rejected by the filter are skipped, and a null filter keeps every entry.
            List<FtpFile> files = FtpPluginBridge.listFiles(path);
            if (files == null) return null;
            List res = new ArrayList();
            try {
                for (FtpFile f : files) {
                    if (fileFilter != null && !fileFilter.accept(f)) {
                        continue;
                    }
                    res.add(f);
                }
                return res;
            } catch (Exception e) {
                // Errors while filtering become RemoteException2, which the outer catch passes
                // unchanged through sneakyThrow.
                throw new RemoteException2(e.getMessage());
            }
        } catch (Throwable t) {
            // sneakyThrow lets the checked RemoteException2, or any other throwable, escape even
            // though this override declares no exceptions.
            throw sneakyThrow(t);
        }
    }

    @Override
    public boolean delete3(DeleteCallback callback) {
        // A file is removed with one deleteFile call. A directory is first emptied by deleting
        // each listed child recursively with the same callback, ignoring the children's results,
        // and is then removed with deleteFolder. onDeleted fires only on success, so children are
        // reported before their parent.
        boolean success = false;
        if (!directory) {
            success = FtpPluginBridge.deleteFile(path);
        } else {
            List list = list(null, null);
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    ((FileItem2) list.get(i)).delete3(callback);
                }
            }
            success = FtpPluginBridge.deleteFolder(path);
        }
        if (callback != null && success) {
            callback.onDeleted(this);
        }
        return success;
    }

    @Override
    public boolean loadFromCache() {
        // Copies every field except path and title from the FtpFile that getFileInfo returns;
        // returns false and leaves the item unchanged when there is none.
        FtpFile cacheEntry = FtpPluginBridge.getFileInfo(path);
        if (cacheEntry == null) {
            return false;
        }
        this.directory = cacheEntry.directory;
        this.flagged = cacheEntry.flagged;
        this.extraData = cacheEntry.extraData;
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
            FtpConfig config = FtpConfig.findByName(path);
            if (config != null) {
                url = "ftp://" + config.getHost() + PathUtils2.getRelativePath(path);
                if (config.protocolType == 3) {
                    url = url.replace("ftp://", "sftp://");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    @Override
    public InputStream openInputStream3(TypedMap extras) {
        // The "offset" extra is passed to the bridge as the offset; a missing map or key gives 0.
        long offset = extras != null && extras.containsKey("offset") ? extras.getLong("offset") : 0;
        return FtpPluginBridge.getInputStream(path, offset);
    }

    @Override
    public long getModifiedTime() {
        return modifiedTime;
    }

    @Override
    public String getExtraData() {
        return extraData;
    }

    @Override
    public String getTitle2() {
        return title;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap extras) {
        long offset = extras != null && extras.containsKey("offset") ? extras.getLong("offset") : 0;
        // Same offset rule as openInputStream3.
        return FtpPluginBridge.getOutputStream(path, offset);
    }

    @Override
    public String getLocation() {
        return path;
    }

    /**
     * Builds a fully populated item directly, with no config or cache lookup.
     */
    public FtpFile(String path, String title, boolean directory, boolean flagged, String extraData, long modifiedTime, long size) {
        this.path = path;
        this.title = title;
        this.directory = directory;
        this.flagged = flagged;
        this.extraData = extraData;
        this.modifiedTime = modifiedTime;
        this.size = size;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable is thrown unchanged; the RuntimeException return type only lets
        // callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
