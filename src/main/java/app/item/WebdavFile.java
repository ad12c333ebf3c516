/*
 * Represents a file or folder on a WebDAV server. create builds an item from a path, using the
 * connection config for server roots and the file cache for other paths. The public constructor
 * sets every field directly. Server operations go through WebdavHelper, and loadDir, loadMetadata
 * and loadFromCache refresh the directory flag, size and time from getFileInfo. setTitle,
 * getMediaType and toUrl read WebdavConfig for the path's connection.
 */
package app.item;

import com.galnono.android.webdav.WebdavConfig;
import com.galnono.android.webdav.WebdavHelper;

import java.util.ArrayList;
import java.util.List;

import app.filecache.CacheEntry;
import app.filecache.CacheManager;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.TypedMap;
import file.filter.FileFilter;
import lombok.SneakyThrows;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WebdavFile extends MediaItem {
    private boolean directory = false;
    private String path;
    private String name = null;
    private long lastModified = 0;
    private long size = 0;

    private WebdavFile(String path) {
        this.path = path;
    }

    /**
     * Returns null for an invalid path. A server root (PathUtils2.isConnectionRoot) is always a
     * directory, titled with the configured showName when a config exists. Any other path takes
     * its type, name, size and time from the cache entry.
     */
    public static FileItem2 create(String path) {
        if (!PathUtils2.isWebdavPath(path))
            return null;

        if (PathUtils2.isConnectionRoot(path)) {
            WebdavFile webdavFile = new WebdavFile(path);
            webdavFile.directory = true;
            webdavFile.name = PathUtils2.getName(path);
            WebdavConfig cfg = WebdavConfig.getCfg(path);
            if (cfg != null)
                webdavFile.name = cfg.showName;
            webdavFile.size = 0;
            webdavFile.lastModified = 0;

            return webdavFile;
        } else {
            CacheEntry entry = CacheManager.getInstance().getFile(path);
            if (entry == null) {
                WebdavFile webdavFile = new WebdavFile(path);
                // An uncached path is a directory only if it ends with "/": ".../docs/" is a
                // folder and ".../a.txt" a file. Size and time stay 0.
                webdavFile.directory = path.endsWith("/");
                webdavFile.name = PathUtils2.getName(path);
                webdavFile.size = 0;
                webdavFile.lastModified = 0;
                return webdavFile;
            } else {
                WebdavFile webdavFile = new WebdavFile(path);
                // The cache stores the directory flag as an integer, and 1 means directory.
                webdavFile.directory = (entry.isDir == 1);
                webdavFile.name = entry.name;
                webdavFile.setParentPath(entry.reservedContent);

                webdavFile.size = entry.size;
                webdavFile.lastModified = entry.modifiedTime;
                return webdavFile;
            }
        }
    }

    // Intentionally a no-op.
    public void setParentPath(String parentPath) {
    }

    public WebdavFile(String path, String name, boolean isDir, long lastModified, long size) {
        super();

        this.path = path;
        this.name = name;
        this.directory = isDir;
        this.lastModified = lastModified;
        this.size = size;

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
        // Both paths return the stored size, so no server request is made.
        if (!AndroidUtils.isMainThread() && !this.directory)
            return size;

        return size;

    }

    @Override
    public List listAll() throws RemoteException2 {
        return super.listAll();
    }

    @Override
    public boolean loadDir() throws RemoteException2 {
        // Creates the path on the server as a directory. On failure it returns before any field
        // changes. The directory flag is set even if the info lookup then returns null.
        boolean ret = WebdavHelper.createFile(path, true);
        if (!ret)
            return false;

        WebdavFile model = WebdavHelper.getFileInfo(path);
        this.directory = true;

        if (model != null) {
            lastModified = model.lastModified;
            size = model.size;
        }

        return ret;
    }

    @Override
    public boolean reload() throws RemoteException2 {
        return loadDir();
    }

    @Override
    public boolean rename(String newpath) throws RemoteException2 {
        // newpath is a full path, not just a name. The fields change only when the server rename
        // succeeds.
        boolean ret = WebdavHelper.renameFile(getLocation(), newpath);
        if (ret) {
            path = newpath;
            name = PathUtils2.getName(newpath);
        }

        return ret;
    }

    @Override
    public void setLastModified(long timestamp) {
        WebdavHelper.setModifyTime(path, timestamp);
        // The local time is set after the server call, without checking its result.
        lastModified = timestamp;
    }

    @Override
    public void setTitle(String title) {
        // Renaming only changes the connection's showName, not this item's name field. All configs
        // are saved, but only when the title actually differs.
        if (!PathUtils2.isWebdavPath(path))
            return;
        WebdavConfig cfg = WebdavConfig.getCfg(path);
        if (cfg != null && !cfg.showName.equals(title)) {
            cfg.showName = title;
            WebdavConfig.saveConfigs(WebdavConfig.getConfigs());
        }
    }

    @Override
    public int getMediaType() {
        WebdavConfig cfg = WebdavConfig.getCfg(path);
        // Yandex connections get their own icon resource; all others get the generic WebDAV one.
        if (cfg != null && cfg.isYandex)
            return R.drawable.home_yandex;

        return R.drawable.home_webdav;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public boolean loadMetadata() throws RemoteException2 {
        // Same flow as loadDir, but creates a file and clears the directory flag. It returns true
        // once creation succeeds, even without info.
        boolean ret = WebdavHelper.createFile(path, false);
        if (!ret)
            return false;

        WebdavFile model = WebdavHelper.getFileInfo(path);
        this.directory = false;

        if (model != null) {
            lastModified = model.lastModified;
            size = model.size;
        }

        return true;
    }

    @Override
    public String encodeExtra() {
        return super.encodeExtra();
    }

    @Override
    public List list(FileFilter filter, TypedMap task) throws RemoteException2 {
        List<WebdavFile> listFiles = WebdavHelper.listFile(path);
        // A failed listing is passed up as null, not as an empty list.
        if (listFiles == null)
            return null;

        List retList = new ArrayList();
        try {
            for (WebdavFile file : listFiles) {
                if (filter == null || filter.accept(file)) {
                    retList.add(file);
                }
            }

            return retList;
        } catch (Exception e) {
            // An exception from the filter is rethrown as RemoteException2, keeping only its
            // message.
            throw new RemoteException2(e.getMessage());
        }
    }

    @Override
    @SneakyThrows
    public boolean delete3(DeleteCallback callback) {
        boolean result = false;
        // The directory flag chooses folder or file deletion. @SneakyThrows lets checked
        // exceptions pass without being declared.
        if (!directory) {
            result = WebdavHelper.deleteFile(path);
        } else {
            result = WebdavHelper.deleteFolder(path);
        }

        if (result && callback != null)
            callback.onDeleted(this);

        return result;
    }

    @Override
    public boolean loadFromCache() {
        // Returns false when no info is found, leaving the fields unchanged. The name is never
        // refreshed here.
        WebdavFile model = WebdavHelper.getFileInfo(path);
        if (model == null)
            return false;
        directory = model.directory;
        size = model.size;
        lastModified = model.lastModified;
        return true;
    }

    @Override
    public String getIdentifier() {
        return path;
    }

    @Override
    public long getTimestamp() {
        return lastModified;
    }

    @Override
    public String toUrl() {
        try {
            String url = path;
            WebdavConfig cfg = WebdavConfig.getCfg(path);
            if (cfg != null) {
                url = "webdav://" + cfg.getHost() + PathUtils2.getRelativePath(path);
            }
            return url;
        } catch (Exception e) {
            e.printStackTrace();
            return path;
        }
    }

    @Override
    public java.io.InputStream openInputStream3(TypedMap task) {
        long offset = 0;
        // The stream starts at the task's "offset" value, or at 0 when absent.
        if (task != null && task.containsKey("offset"))
            offset = task.getLong("offset");

        return WebdavHelper.getInputStream(path, offset);
    }

    @Override
    public long getModifiedTime() {
        return lastModified;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        return name;
    }

    @Override
    @SneakyThrows
    public java.io.OutputStream openOutputStream2(TypedMap task) {
        long offset = 0;
        // Same offset handling as openInputStream3; @SneakyThrows lets checked exceptions from the
        // helper pass undeclared.
        if (task != null && task.containsKey("offset"))
            offset = task.getLong("offset");

        return WebdavHelper.getOutputStream(path, offset);
    }

    @Override
    public String getLocation() {
        return this.path;
    }

}
