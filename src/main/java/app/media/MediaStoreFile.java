/*
 * Lists MediaStore rows as FileItem2 children, and also reads tag metadata, derives album names
 * from paths and deletes rows by path. list calls queryList, which calls queryFiles: it queries
 * contentUri with the shared projection, the subclass's selection for optional search keywords,
 * and sortOrder. queryFiles then turns each usable row into an item through the abstract
 * createItem and the bindCursor hook, and keeps the items the filter accepts. The number and total
 * size of the kept items are stored as extras on this object. deleteFromDB removes rows by their
 * path column, and after the user grants access it can retry once.
 */
package app.media;

import app.util2.AndroidVersion;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import app.item.FileItem2;
import app.permission.IntentSenderTask;
import app.util2.PathUtils2;
import app.util2.FileLogger;
import app.util2.LogUtil;
import app.util2.TypedMap;
import app.task.CancelChecker;
import com.galnono.android.FooApp;
import com.galnono.android.task.BaseTask;
import file.filter.FileFilter;

public abstract class MediaStoreFile extends FileItem2 {
    public static final String[] ringtoneDirs =  new String[]{"/Ringtones/", "/ringtones/"};
    public static final String[] notificationDirs = new String[]{"/Notifications/", "/notifications/"};

    /**
     * Both queryFiles and deleteFromDB use this collection; it starts as the whole external Files
     * table.
     */
    protected Uri contentUri = MediaStore.Files.getContentUri("external");

    /**
     * A null value leaves row order to the provider; setSortOrder changes it for later queries.
     */
    protected String sortOrder;

    public static class MediaMetadata2 {
        public String title;
        public String album;
        public String mimeType;
        public String artist;
        /**
         * Stays -1 when the retriever gives no duration or one that does not parse as a whole
         * number.
         */
        public long duration = -1;
    }

    /**
     * Stays -1 until queryFiles copies the row's _id into an item created there.
     */
    protected long mediaId = -1;

    public MediaStoreFile() {
    }

    protected static Set charsetNames = new HashSet();
    static {
        charsetNames.add("windows-1252");
    }

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }


    /**
     * Appends matching items to ret and returns false only when the current task is stopping or
     * finished, or the cancel callback reports cancellation. Any other outcome returns true,
     * including a null cursor, a failed query or failed rows, so the caller keeps whatever was
     * collected.
     */
    private boolean queryFiles(Context context, List<FileItem2> ret, FileFilter fileFilter, TypedMap options) {
        Cursor cursor = null;

        // These hold the row being read so that the per-row error log can name its path and size.
        String lastPath = null;
        long lastSize = 0;

        long totalSize = 0;
        int total = 0;
        try {
            ContentResolver resolver = context.getContentResolver();
            String[] projection = getProjection();

            CancelChecker cancelListener = options == null ? null : (CancelChecker) options.get("cancelListCb");
            int limit = Integer.MAX_VALUE;
            String keywords = null;
            if (options != null) {
                limit = options.getIntOr("limit", Integer.MAX_VALUE);
                keywords = options.getStringOr("keywords", null);
            }
            String[] keys = null;
            String[] keyArgs = null;
            if (!TextUtils.isEmpty(keywords)) {
                // Splitting on whitespace runs gives one LIKE term per word, so "live concert"
                // becomes two terms and two arguments.
                keys = keywords.split("\\s+");
                keyArgs = buildNameArgs(keys);
            }

            cursor = resolver.query(contentUri, projection, buildSelection(keys), keyArgs, sortOrder);
            if (cursor != null) {
                BaseTask task = BaseTask.getCurrentTask();
                int idIndex = cursor.getColumnIndex("_id");
                int dataIndex = cursor.getColumnIndex("_data");
                int sizeIndex = cursor.getColumnIndex("_size");
                int dateIndex = cursor.getColumnIndex("date_modified");
                int nameIndex = cursor.getColumnIndex("_display_name");
                while (cursor.moveToNext()) {
                    try {
                        // a stopped task or a cancelled listing makes the result unusable
                        if (task != null && (task.isStopping() || task.isTaskFinish()))
                            return false;
                        if (cancelListener != null && cancelListener.isCancelled())
                            return false;
                        String data = cursor.getString(dataIndex);
                        lastPath = data;
                        long size = cursor.getLong(sizeIndex);
                        lastSize = size;
                        // Before scoped storage, the path is what identifies a file, so rows
                        // without one are dropped.
                        if (!AndroidVersion.isScopedStorage() && TextUtils.isEmpty(data)) {
                            continue;
                        }
                        // Under scoped storage the path may be empty, so rows are dropped instead
                        // when their size is zero or negative.
                        if (AndroidVersion.isScopedStorage() && size <= 0)  {
                            continue;
                        }
                        String name = cursor.getString(nameIndex);

                        long id = cursor.getLong(idIndex);
                        long date = cursor.getLong(dateIndex);
                        // date_modified is in seconds and is multiplied to milliseconds;
                        // 1500000000 becomes 1500000000000.
                        FileItem2 item = createItem(id, name, size, date * 1000, lastPath);
                        if (item instanceof MediaStoreFile) {
                            ((MediaStoreFile) item).mediaId = id;
                        }
                        bindCursor(item, cursor);
                        // Directories and rejected items are skipped before counting, so they
                        // never use up the limit or add to the totals.
                        if (item.isDirectory2() || (fileFilter != null && !fileFilter.accept(item))) {
                            lastPath = data;
                            continue;
                        }
                        ret.add(item);
                        total++;
                        totalSize += size;

                        // With a limit of 3, the loop breaks right after the third accepted item
                        // is added.
                        if (total >= limit) {
                            break;
                        }
                        lastPath = data;
                    } catch (Exception e1) {
                        FileLogger.logWithException("Media query1 Exception : " + lastPath + " " + lastSize, e1);
                        LogUtil.logErrorThrowable("PMVMediaStoreFile", "Media query1 Exception : " + lastPath + " " + lastSize, e1);
                    }
                }
                return true;
            } else {
                return true;
            }
        } catch (Exception e) {
            FileLogger.logWithException("Media query2 exception : " + e.getMessage(), e);
            LogUtil.logErrorThrowable("PMVMediaStoreFile", "Media query2 exception : " + e.getMessage(), e);
            return true;
        } finally {
            if (cursor != null)
                cursor.close();
            // Runs on every exit, including cancellation, so the extras count only the items added
            // before that point.
            putExtra("child_count", total);
            putExtra("child_size", totalSize);
        }
    }

    /**
     * Takes a file path; an error from setDataSource reaches the caller, but the retriever is
     * released in every case.
     */
    public static MediaMetadata2 readMetadata(String file) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
        mediaMetadataRetriever.setDataSource(file);

        MediaMetadata2 md = new MediaMetadata2();
        md.title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        md.album = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        md.mimeType = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        md.artist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (!TextUtils.isEmpty(durationStr)) {
            try {
                md.duration = Long.parseLong(durationStr);
            } catch (Exception e) {
            }
        }
        return md;
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception e) {
            }
        }
    }

    public MediaStoreFile setSortOrder(String order) {
        this.sortOrder = order;
        return this;
    }

    /**
     * Returns null when scanning is disabled by the options, and an empty list when the listing
     * was cancelled or anything was thrown. Callers must therefore handle null separately from
     * empty.
     */
    private List queryList(Context context, FileFilter fileFilter, TypedMap options) {
        if (!ScanHelper.isEnabled(options))
            return null;

        try {
            List<FileItem2> ret = new LinkedList<>();
            boolean isCacheUseful = queryFiles(context, ret, fileFilter, options);
            if (!isCacheUseful)
                return new LinkedList<>();
            return ret;
        } catch (Throwable t) {
            return new LinkedList<>();
        }
    }

    @Override
    public List list(FileFilter fileFilter, TypedMap options) {
        return queryList(FooApp.context, fileFilter, options);
    }

    protected abstract FileItem2 createItem(long id, String name, long size, long lastModify, String path);

    protected abstract String buildSelection(String[] names);

    /**
     * Subclasses can read their own extra projection columns here. The item's mediaId is already
     * set when this runs, if the item is a MediaStoreFile.
     */
    protected void bindCursor(FileItem2 item, Cursor cursor) {
        //do nothing
    }

    /**
     * Builds one OR-joined placeholder per key, so two keys give "_display_name like ? OR
     * _display_name like ?". A null array gives an empty string.
     */
    protected String buildNameSelection(String[] keys) {
        if (keys != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0 ; i < keys.length; i++) {
                if (i > 0)
                    sb.append(" OR ");
                sb.append("_display_name");
                sb.append(" like ?");
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Wraps each key in % so that LIKE matches it anywhere in the name. The result lines up index
     * by index with the placeholders from buildNameSelection.
     */
    protected String[] buildNameArgs(String[] keys) {
        if (keys == null)
            return null;
        String[] args = new String[keys.length];
        for (int i = 0 ; i < keys.length; i++) {
            args[i] = "%" + keys[i] + "%";
        }

        return args;
    }

    /**
     * queryFiles looks columns up by name rather than by position, so an override may add columns
     * as long as it keeps these five.
     */
    protected String[] getProjection() {
        return new String[]{"_id", "_data", "_size", "date_modified", "_display_name"};
    }

    /**
     * An empty or null albumName counts as missing, and the album is then taken from the name of
     * the file's parent folder. For "/storage/Music/a.mp3" the album is "Music". A parent directly
     * under the root, as in "/Music/a.mp3", leaves the album unset, and it falls back to
     * "<unknown>".
     */
    public static void putAlbum(ContentValues values, String data, String albumName) {
        if (albumName != null && albumName.length() != 0) {
            values.put("album", albumName);
        } else {
            int lastSlash = data.lastIndexOf('/');
            if (lastSlash >= 0) {
                int previousSlash = 0;
                int lastPreviousSlash = 0;
                while (true) {
                    // Starting at index 1 skips a leading slash. The loop keeps the last slash
                    // found before lastSlash, which is where the parent folder's name begins.
                    previousSlash = data.indexOf('/', previousSlash + 1);
                    if (previousSlash < 0 || previousSlash >= lastSlash) {
                        break;
                    }
                    lastPreviousSlash = previousSlash;
                }
                if (lastPreviousSlash != 0) {
                    values.put("album", data.substring(lastPreviousSlash + 1, lastSlash));
                }
            }
        }
        if (!values.containsKey("album")) {
            values.put("album", "<unknown>");
        }
    }

    /**
     * The base class reports zero; subclasses may override it.
     */
    public long getDuration() {
        return 0;
    }

    public abstract boolean isSupported();

    /**
     * Never asks the user for access, so a RecoverableSecurityException just yields 0.
     */
    public int deleteFile(String fileName) {
        return deleteFromDB(fileName, false);
    }

    /**
     * Returns the number of rows whose path column exactly equals the normalized path, and 0 on
     * any failure. The path is quoted with sqlEscapeString, so quotes in it cannot break the WHERE
     * clause.
     */
    public int deleteFromDB(String fileName, boolean needRetry) {
        try {
            String normalizedFileName = PathUtils2.normalizePath(fileName);
            ContentResolver resolver = FooApp.context.getContentResolver();
            String where = MediaStore.MediaColumns.DATA + "=" + DatabaseUtils.sqlEscapeString(normalizedFileName);
            return resolver.delete(contentUri, where, null);
        } catch (RecoverableSecurityException rse) {
            LogUtil.logError("PMVMediaStoreFile", "deleteFromDB catch RecoverableSecurityException, retry");
            // ask the user to grant access, then retry once
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q && needRetry
                    && new IntentSenderTask(SecurityActions.userActionOf(rse).getActionIntent().getIntentSender()).begin().resultCode == 4) {
                // The retry passes false, so the user is prompted at most once for each call.
                return deleteFromDB(fileName, false);
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

}
