/*
 * Lends files to other apps through short-lived numeric content URIs. An allowed caller registers
 * a path and MIME type through call("createId"), which stores an entry in the shared in-memory
 * list and returns its id. The content URI is then FvProvider.contentUriPrefix followed by that
 * id. getType, getStreamTypes, query and openFile map such a URI back to its entry through
 * findEntryByUri, treating entries older than ten minutes as absent, and serve metadata or a
 * read-only descriptor. Insert, update and delete change nothing.
 */
package com.galnono.android.galnono;

import app.util2.AndroidVersion;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FvProvider;
import com.galnono.android.StoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.document.DocumentRWUtil;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ArrayUtils;
import app.util2.FileLogger;
import app.util2.FileTypes;
import app.util2.LogUtil;

public class FvFileProvider extends ContentProvider {
    /**
     * Registered CacheEntry objects in insertion order; all access locks on this list, and expired
     * entries are pruned only when a new one is added.
     */
    ArrayList entries = new ArrayList();
    /**
     * Id source; addAndGet makes the first id 1 and keeps ids distinct across concurrent createId
     * calls, but ids live only in memory and restart with the process.
     */
    AtomicInteger idCounter = new AtomicInteger(0);
    private static String cacheDir = null;

    // A registered file: id, path, mime type and registration time
    class CacheEntry {
        public String path;
        public String mimeType;
        public long timestamp;
        public int id;
    }

    /**
     * Reads the "path" and "type" extras (either may be null), stamps the entry with the current
     * time and a fresh id, then drops expired entries under the same lock before adding it; a null
     * extras bundle throws, and call turns that into a null result.
     */
    private int addEntry(Bundle extra) {
        String path = extra.getString("path");
        String mimetype = extra.getString("type");
        CacheEntry entry = new CacheEntry();
        entry.path = path;
        entry.mimeType = mimetype;
        entry.timestamp = System.currentTimeMillis();
        entry.id = idCounter.addAndGet(1);
        synchronized (entries) {
            removeExpiredEntries();
            entries.add(entry);
        }
        return entry.id;
    }

    /**
     * Parses the id as an integer, so a non-numeric id throws to the caller; an entry older than
     * ten minutes (600000 ms) yields null even while it is still in the list.
     */
    private CacheEntry findEntryById(String id) {
        synchronized (entries) {
            int entryid = Integer.parseInt(id);
            long now = System.currentTimeMillis();
            for (int i = 0; i < entries.size(); ++i) {
                if (entryid == ((CacheEntry) entries.get(i)).id) {
                    if (now - ((CacheEntry) entries.get(i)).timestamp > 10 * 60 * 1000) {
                        return null;
                    }
                    return (CacheEntry) entries.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Only URIs whose string starts with the provider prefix are accepted and the remainder is the
     * id, e.g. prefix + "7" finds entry 7, while prefix + "7/x" fails to parse and ends in null.
     */
    private CacheEntry findEntryByUri(Uri uri) {
        if (uri == null) return null;

        if (!uri.toString().startsWith(FvProvider.contentUriPrefix)) {
            return null;
        }

        String id = null;
        try {
            id = uri.toString().substring(FvProvider.contentUriPrefix.length());
            return findEntryById(id);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only package names listed in StoragePaths.packageNames may use call.
     */
    private boolean isCallerAllowed(String pkgName) {
        return ArrayUtils.contains(StoragePaths.packageNames, pkgName);
    }

    /**
     * Rebuilds the list with entries younger than ten minutes; one exactly 600000 ms old is
     * dropped here, whereas findEntryById rejects only strictly older ones.
     */
    private void removeExpiredEntries() {
        synchronized (entries) {
            ArrayList<CacheEntry> list = new ArrayList<>();
            long timestamp = System.currentTimeMillis();
            for (CacheEntry entry : (ArrayList<CacheEntry>) entries) {
                if (timestamp - entry.timestamp < 10 * 60 * 1000) {
                    list.add(entry);
                }
            }

            entries.clear();
            entries.addAll(list);
        }
    }

    /**
     * Dispatches on method: "createId" registers the extras and returns the id under "id";
     * "queryPath" treats the path argument as an id and returns the entry's path, or null when
     * unknown or expired, under "path"; "showSysClipboard" returns the clip_monitor_enable setting
     * under "ret". Disallowed callers, unknown methods and any exception all give null.
     */
    @Override
    public Bundle call(String method, String path, Bundle extras) {
        try {

            if (!isCallerAllowed(this.getCallingPackage())) {
                return null;
            }

            if ("createId".equals(method)) {
                Bundle retbundle = new Bundle();
                int id = addEntry(extras);
                retbundle.putInt("id", id);
                return retbundle;
            } else if ("queryPath".equals(method)) {
                Bundle retbundle = new Bundle();
                CacheEntry entry = findEntryById(path);
                if (entry == null) {
                    retbundle.putString("path", null);
                } else {
                    retbundle.putString("path", entry.path);
                }
                return retbundle;
            } else if ("showSysClipboard".equals(method)) {
                Bundle retbuncle = new Bundle();
                boolean enable = AppSettings2.getInstance().getBoolean("clip_monitor_enable", false);
                retbuncle.putBoolean("ret", enable);
                return retbuncle;
            }
        } catch (Exception e) {
        }

        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns the registered MIME type, or null for a foreign, unknown or expired URI.
     */
    @Override
    public String getType(Uri uri) {
        CacheEntry entry = findEntryByUri(uri);
        if (entry != null) {
            return entry.mimeType;
        }
        return null;
    }

    /**
     * Offers the registered type as the only stream type when FileTypes.mimeTypeMatches accepts it
     * against the filter; entries without a type offer none.
     */
    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        CacheEntry entry = findEntryByUri(uri);
        if (entry != null && entry.mimeType != null && FileTypes.mimeTypeMatches(mimeTypeFilter, entry.mimeType)) {
            return new String[]{entry.mimeType};
        } else {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * When the application has not yet filled the shared FooApp.context, for instance when the
     * provider starts first in a new process, it sets up the context, a Handler and storage paths
     * here; onCreate runs on the main thread, so that Handler binds to the main looper, and
     * StoragePaths must be initialised before cacheDir is derived.
     */
    @Override
    public boolean onCreate() {
        if (FooApp.context == null) {
            FooApp.context = getContext();
            if (FooApp.mainHandler == null) {
                FooApp.mainHandler = new Handler();
            }
            FooApp.channel = "fvvideoplayerGooglePlay".toLowerCase();

            StoragePaths.init(FooApp.context, false, FooApp.targetSdkVersion);
        }

        cacheDir = StoragePaths.filesDirPath + "/fooviewfileprovider.files";
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        AndroidVersion.ensureInitialized();
        CacheEntry entry = findEntryByUri(uri);

        // Unknown and expired entries are reported as missing files.
        if (entry == null || System.currentTimeMillis() - entry.timestamp > 10 * 60 * 1000) {
            LogUtil.logErrorForce("EEE", "fileNotFound. open file: " + uri.toString());
            throw new FileNotFoundException();
        }

        ParcelFileDescriptor pfd = null;
        // Only reading is served; any mode containing "w", such as "w", "rw" or "rwt", gets null
        // instead of a descriptor.
        if (mode.contains("w")) {
            LogUtil.logErrorForce("EEE", "require write open for: " + uri.toString());
            return null;
        }

        // Paths that PathUtils2 says need document access go through DocumentRWUtil unless they
        // lie under a directory named after this app's package; all others are opened directly,
        // read-only.
        if (PathUtils2.needsDocumentAccess(entry.path) && !entry.path.contains("/" + getContext().getPackageName() + "/")) {
            pfd = DocumentRWUtil.openParcelFileDescriptor(entry.path);
        } else {
            pfd = ParcelFileDescriptor.open(new File(entry.path),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        FileLogger.log("FvFileProvider openFile " + uri);

        return pfd;
    }

    /**
     * Describes the entry as a one-row cursor; with no projection it uses the data, MIME type,
     * display name, size and modification-date columns.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        CacheEntry entry = findEntryByUri(uri);
        if (entry == null) {
            return null;
        }

        String path = entry.path;
        if (projection == null || projection.length == 0) {
            projection = new String[]{
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.DATE_MODIFIED,
            };
        }

        MatrixCursor cursor = new MatrixCursor(projection);
        File file = new File(path);
        // A missing file or a directory gives an empty cursor with the requested columns rather
        // than null.
        if (!file.exists() || file.isDirectory()) {
            FileLogger.log("FvFileProvider invalid file " + path);
            return cursor;
        }

        MatrixCursor.RowBuilder builder = cursor.newRow();
        String fileName = PathUtils2.getName(path);
        // Falls back to deriving the type from the path when none was registered.
        String mimeType = entry.mimeType != null ? entry.mimeType : FileTypes.getMimeType(path);
        long lng = file.length();
        long lm = file.lastModified();
        // Fills values in projection order; unrecognised column names get null, so the row always
        // has one value per column.
        for (String col : projection) {
            if (col.equals(MediaStore.Images.Media.DATA)) {
                // From Android 11 (R) on, one specific calling package receives only the file name
                // in the data column instead of the full path.
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R && "com.tencent.mm".equals(getCallingPackage())) {
                    builder.add(fileName);
                } else {
                    builder.add(path);
                }
            } else if (col.equals(MediaStore.Images.Media.MIME_TYPE)) {
                builder.add(mimeType);
            } else if (col.equals(MediaStore.MediaColumns.DISPLAY_NAME)) {
                builder.add(fileName);
            } else if (col.equals(MediaStore.MediaColumns.SIZE)) {
                if (lng >= 0) {
                    builder.add(lng);
                } else {
                    builder.add(null);
                }
            } else if (col.equals(MediaStore.MediaColumns.DATE_MODIFIED)) {
                if (lm >= 0) {
                    // DATE_MODIFIED is in seconds, so milliseconds are divided by 1000, e.g. 5500
                    // ms becomes 5.
                    builder.add(lm / 1000);
                } else {
                    builder.add(lm);
                }
            } else {
                builder.add(null);
            }
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

}
