/*
 * Keeps decoded bitmaps in a 100 MB least-recently-used disk cache under the app's external files
 * folder in "remoteCache". Entries are keyed by the source path and its modification time, so a
 * changed file gets a new key. A single instance is created on first use. If the cache cannot be
 * opened, diskCache stays null: getBitmap then returns null and putBitmap does nothing.
 */
package imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.android.StoragePaths;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;

import java.io.File;
import java.io.IOException;

import app.util2.PathUtils2;

public class BitmapCache {

    public static final String cacheDir = StoragePaths.externalFilesDir + "/remoteCache";

    private LruDiskCache diskCache = null;

    private static BitmapCache instance = null;

    private BitmapCache() {
        try {
            // The limit is 100 * 1024 * 1024 = 104,857,600 bytes. HashCodeFileNameGenerator turns
            // each key into the stored file name.
            diskCache = new LruDiskCache(new File(cacheDir), new HashCodeFileNameGenerator(), 100 * 1024 * 1024);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The key is the full path, "_galnonoCache_", the modification time and the extension. A newer
     * file therefore misses the old entry, and same-named files in different folders get different
     * keys.
     */
    private String buildCacheKey(String path, long mod) {
        String key = path
                + "_galnonoCache_"
                + mod
                + "." + PathUtils2.getExtension(path);
        return key;
    }

    /**
     * Created on the first call; later calls return the same object.
     */
    public static BitmapCache getInstance() {
        if (instance == null)
            instance = new BitmapCache();
        return instance;
    }

    public Bitmap getBitmap(String path, long modefy) {
        if (diskCache != null) {
            try {
                // Returns null on a cache miss, a decode failure or any exception, which is
                // printed and swallowed.
                File file = diskCache.get(buildCacheKey(path, modefy));
                if (file != null)
                    return BitmapFactory.decodeFile(file.getAbsolutePath());
            }catch (Exception e){e.printStackTrace();}
        }
        return null;
    }


    public void putBitmap(String path, long modefy, Bitmap bitmap) {
        if (diskCache != null) {
            try {
                // The path and time must match those used in getBitmap for the entry to be found.
                // Save errors are only printed.
                diskCache.save(buildCacheKey(path, modefy), bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
