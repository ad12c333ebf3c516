package app.filecache;

import app.util2.PathUtils2;

/**
 * The shared remote-listing cache: one FileCacheDb opened on first use under the app's data folder.
 */
public class CacheManager extends FileCacheDb {
    private static CacheManager instance = null;

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
            instance.open(PathUtils2.getAppDir() + "/data/fileCache.db");
        }
        return instance;
    }

    /** The path inside its server, without a trailing slash except for the root "/". */
    public static String toLocalPath(String path) {
        String local = PathUtils2.getRelativePath(path);
        if (local != null && local.length() > 1 && local.endsWith("/"))
            local = local.substring(0, local.length() - 1);
        return local;
    }
}
