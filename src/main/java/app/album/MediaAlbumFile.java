/*
 * Models audio albums from the Android media store as browsable items. A bucket-level instance
 * lists buckets by grouping audio rows by bucket id, and each bucket lists its own audio rows as
 * file-level instances. Bucket listings are extended with folders from the scan registry. When top
 * grouping is requested, they are reduced to the pinned entries plus a virtual "others" bucket
 * that holds the rest. File-level instances keep the media row id in rawPath and hand reads,
 * writes and timestamps to a LocalFile delegate built from the row's data path. Rename and delete
 * act on the real file first, then on the media row or the music source.
 */
package app.album;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.config.MusicTopConfig;

import app.sort.Timed;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.TypedMap;

import app.item.DeleteCallback;
import app.item.FileItem2;
import app.item.MusicFile;
import app.item.RemoteException2;

import app.source.LocalFile;

import mediascan.FolderRegistry;
import mediascan.MediaFolder;

import file.filter.FileFilter;

import com.galnono.android.FooApp;
import com.galnono.android.task.BaseTask;

/**
 * MediaAlbumFile — a FileItem2 representing a bucket (album) in the media store
 *
 * <p>Represents either an audio bucket or an audio file inside a bucket. MediaStore
 * rows are mapped to FileItem2 objects; items backed by a real path delegate
 * reads and writes to a {@link LocalFile}.</p>
 *
 * <h3>Responsibilities</h3>
 * <ul>
 *   <li>Converting MediaStore cursors into FileItem2 objects.</li>
 *   <li>Providing helpers to list buckets, files inside a bucket, and to
 *       resolve underlying file paths for read/write operations.</li>
 *   <li>Bridging to {@link MusicTopConfig} for favorites/top items.</li>
 * </ul>
 *
 * <h3>Key collaborators / dependencies</h3>
 * <ul>
 *   <li>{@link MusicTopConfig} — user-configured top/favourite sources.</li>
 *   <li>{@link LocalFile} — underlying local filesystem delegate used when
 *       the media file maps to a real path.</li>
 *   <li>{@link BaseTask} — used for cancellation when scanning the media store
 *       for buckets.</li>
 *   <li>{@link file.filter.FileFilter} — used to filter the files of a bucket.</li>
 * </ul>
 */
public class MediaAlbumFile extends AlbumItem implements Timed {
    /**
     * Columns we query from MediaStore.Audio.Media
     */
    static final String[] audioColumns = {
            MediaStore.Audio.Media._ID, // 0
            MediaStore.Audio.Media.TITLE, // 1
            MediaStore.Audio.Media.DATA, // 2
            MediaStore.Audio.Media.SIZE, // 3
            MediaStore.Audio.Media.DATE_MODIFIED, // 4
            MediaStore.Audio.Media.MIME_TYPE, // 5
            MediaStore.Audio.Media.ALBUM, // 6
            MediaStore.Audio.Media.ARTIST, // 7
            MediaStore.Audio.Media.DURATION // 8
    };
    /**
     * Set by the bucket constructors only; the file-level constructor leaves it null, so queries
     * go through getResolver(), which fills it on first use.
     */
    protected ContentResolver resolver = null;

    // ========== Bucket/Album field ==========
    private String rawPath;
    /**
     * Holds the File built by the most recent isValidFile call and is overwritten on every check.
     */
    protected File file;
    private int lastIndex = -1;
    private String displayName = null;
    private long modifiedTime = 0;
    private long size = 0;
    /**
     * Doubles as the directory flag: isDirectory2 returns it, so it is true for buckets and false
     * for file items built from media rows.
     */
    private boolean visible = true;
    /**
     * LocalFile over the real path when one is known; when null, streams return null, timestamps
     * return 0 and identifiers fall back to filePath or path.
     */
    private FileItem2 delegate = null;

    public String title;
    public String artist;
    public String album;
    public long duration;

    /**
     * Tallies built while grouping rows in loadAlbums, then copied into the child_count and
     * child_size extras.
     */
    private int childCount = 0;
    private long childSize=0;

    /**
     * Construct instance
     */
    public MediaAlbumFile(String path) {
        // Only the path and a name taken from it are set; filePath and delegate stay null, so
        // getIdentifier returns this path.
        this.path = path;
        resolver = FooApp.context.getContentResolver();
        displayName = PathUtils2.getName(path);
    }

    public static MediaAlbumFile create4(String identifier) {
        // Returns null for any identifier that is not a media album path, so callers must check
        // the result.
        if (!PathUtils2.isMediaAlbumPath(identifier)) {
            return null;
        }

        return new MediaAlbumFile(identifier);
    }

    // ==================== Bucket/Album methods ====================

    private boolean canAccessPath(String path) {
        if (!android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
                .getExternalStorageState()))
            return false;
        FileItem2 mFile = FileItem2.create(path);
        if (!mFile.loadFromCache())
            return true;
        return mFile.deleteQuietly();
    }

    /**
     * Append scanner-provided sources into the result list of musicscan://
     * and apply music-top-config grouping when requested.
     */
    private List mergeSources(List result, boolean getMoreItem) {
        FolderRegistry fsMgr = FolderRegistry.getInstance();

        List<MediaFolder> items = fsMgr.copyWithFilter("musicscan://");
        for (MediaFolder folderItem : items) {
            if (!result.contains(folderItem) && !folderItem.getIdentifier().equals("pic://")) {
                // Stats count audio files only; when no stats come back, the folder gets no count
                // or size extras.
                MediaFolder.FolderStats s = folderItem.getStats(FileFilter.AUDIO_FILES);
                if (s != null) {
                    folderItem.putExtra("child_count", s.count);
                    folderItem.putExtra("child_size", s.size);
                }
                result.add(folderItem);
            }
        }

        // Top grouping applies only when the config holds at least one item; otherwise the merged
        // list is returned unchanged.
        if (getMoreItem) {
            List items1 = MusicTopConfig.getInstance().getItems();
            if (items1 != null && items1.size() > 0) {
                List resultOther = new ArrayList<>();
                List resultShow = new ArrayList<>();
                // Partition each entry by equality with a configured item: matches stay visible
                // and the rest go to resultOther.
                for (FileItem2 item : (List<FileItem2>) result) {
                    boolean used = false;
                    for (FileItem2 item1 : (List<FileItem2>) items1) {
                        if (item1.equals(item)) {
                            used = true;
                            break;
                        }
                    }
                    if (used) {
                        resultShow.add(item);
                    } else {
                        resultOther.add(item);
                    }
                }

                if (resultOther.size() > 0) {
                    String identifier = bucketUri("fv_others");
                    // The virtual others bucket has no file path and so no delegate; its children
                    // are set directly, and listFiles returns them for fv_others.
                    MediaAlbumFile albumItem = new MediaAlbumFile(identifier, null, true, ResourceUtil.getString(StringResources.setting_other));
                    albumItem.children = resultOther;
                    // Called so the others bucket stores the newest child modification time in
                    // modifiedTime now.
                    albumItem.getLastModified();
                    try {
                        // Extras are unboxed with casts, so a child missing child_count or
                        // child_size throws; the catch then leaves the others bucket without
                        // totals.
                        int childCount = 0;
                        long childSize = 0;
                        for (FileItem2 c : (List<FileItem2>) resultOther) {
                            childCount += (int) c.getExtra("child_count");
                            childSize += (long) c.getExtra("child_size");
                        }
                        albumItem.putExtra("child_count", childCount);
                        albumItem.putExtra("child_size", childSize);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    resultShow.add(albumItem);
                }
                // Replace the list only when grouping yields more than one entry. For example,
                // five buckets with two pinned give two pinned plus others, three entries, so the
                // grouped list is used. With none pinned, only the others bucket remains and the
                // full list is returned.
                if (resultShow.size() > 1) {
                    result = resultShow;
                }
            }
        }
        return result;
    }

    /**
     * Get path of local file
     */
    private String toLocalPath(String path) {
        return PathUtils2.toLocalPath(path);
    }

    /**
     * Build bucket-identifier url
     */
    private static String albumBucketUri(long buckeId) {
        return String.format("album://audio/buckets/%s", buckeId);
    }

    /**
     * Build bucket-item path for special constant (top/others)
     */
    private static String bucketUri(String buckeId) {
        // Same scheme as albumBucketUri, but with a text id such as fv_top or fv_others.
        return String.format("album://audio/buckets/%s", buckeId);
    }

    /**
     * Load albums/buckets from media store and expose them as MediaAlbumFile entries.
     *
     * <p>The method queries `MediaStore.Audio.Media` with a small projection,
     * groups rows by bucket id and aggregates per-album file count, total size
     * and the longest duration. Scanner-provided sources (see
     * {@link mediascan.FolderRegistry}) are appended via {@link #mergeSources(java.util.List, boolean)}.
     *
     * <p>Scanning stops early when the current {@link BaseTask} is stopping or finished.</p>
     *
     * @param filter not used when listing buckets
     * @param showTop when true, group the buckets by the configured top items
     * @return a list of {@link FileItem2} representing buckets
     */
    private List loadAlbums(FileFilter filter, boolean showTop) {
        // Every audio row is read; grouping by bucket is done in memory below, not by the query.
        Cursor cur = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.Media.BUCKET_ID, // 0
                        MediaStore.Audio.Media.BUCKET_DISPLAY_NAME, // 1
                        MediaStore.Audio.Media.DATA, //2
                        MediaStore.Audio.Media.DATE_MODIFIED, //3
                        MediaStore.Audio.Media.DURATION, //4
                        MediaStore.Audio.Media.SIZE //5
                }, null,
                null, null);
        List result = new LinkedList();
        // A null cursor yields an empty list without merging registry folders.
        if (cur == null) {
            return result;
        }
        try {
            // May be null, in which case the scan is never cut short.
            BaseTask task = BaseTask.getCurrentTask();

            int bucketIdCol = cur.getColumnIndex(MediaStore.Audio.Media.BUCKET_ID);
            int displayNameCol = cur.getColumnIndex(MediaStore.Audio.Media.BUCKET_DISPLAY_NAME);
            int dataCol = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
            int sizeCol = cur.getColumnIndex(MediaStore.Audio.Media.SIZE);
            int dateCol = cur.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
            int durationCol = cur.getColumnIndex(MediaStore.Audio.Media.DURATION);

            Map<Long, MediaAlbumFile> albumMap = new HashMap<>();

            // Stopping or finishing the current task ends the loop, and the buckets gathered so
            // far are still merged and returned.
            while (cur.moveToNext()
                    && (task == null || !task.isStopping() && !task.isTaskFinish())) {
                long bucketId = cur.getLong(bucketIdCol);
                long duration= cur.getLong(durationCol);

                // The first valid row of a bucket creates its entry with name, folder and date. A
                // row whose path is blank or not an existing file is skipped without marking the
                // bucket, so a later row of the same bucket can still create it.
                if (!albumMap.containsKey(bucketId)) {
                    String title = cur.getString(displayNameCol);
                    String data = cur.getString(dataCol);
                    String folderPath = PathUtils2.getParentPath(data);
                    if (AndroidUtils.isBlank(folderPath) || !isValidFile(data))
                        continue;

                    String identifier = albumBucketUri(bucketId);
                    MediaAlbumFile item = new MediaAlbumFile(identifier, folderPath, true, title);
                    item.setLastModified(cur.getLong(dateCol));
                    item.setDuration(duration);
                    // The creating row counts as the first child; later rows each add one and add
                    // their size.
                    item.childCount++;
                    item.childSize += cur.getLong(sizeCol);
                    albumMap.put(bucketId, item);
                    result.add(item);
                } else {
                    MediaAlbumFile albumFile = albumMap.get(bucketId);
                    albumFile.childCount++;
                    albumFile.childSize += cur.getLong(sizeCol);
                    // A bucket keeps the longest duration among its rows. Example: rows of 180000,
                    // 240000 and 200000 leave 240000.
                    if(duration>albumFile.getDuration()) {
                        albumFile.setDuration(duration);
                    }
                }
            }

            // Counts live in fields during the scan and are copied to extras only afterwards,
            // which is where mergeSources reads them for the others totals.
            for(FileItem2 i:(List<FileItem2>) result){
                i.putExtra("child_count", ((MediaAlbumFile)i).childCount);
                i.putExtra("child_size", ((MediaAlbumFile)i).childSize);
            }

            return mergeSources(result, showTop);
        } finally {
            // The cursor is closed on every exit, including an exception from mergeSources.
            if (cur != null) cur.close();
        }
    }

    /**
     * Lazily fills resolver for instances built by the file-level constructor, which does not set
     * it.
     */
    private ContentResolver getResolver() {
        if (resolver == null)
            resolver = FooApp.context.getContentResolver();
        return resolver;
    }

    public static String topAlbumPath() {
        String id = "fv_top";
        return bucketUri(id);
    }

    public static boolean isTopAlbum(String s) {
        if (!PathUtils2.isMediaAlbumPath(s))
            return false;
        String last = s.substring(22);
        return !TextUtils.isEmpty(last) && last.equals("fv_top");
    }

    @Override
    public String getPath2() {
        // File items answer with their identifier, which is the real file path from the delegate
        // or filePath; buckets keep their album url.
        if (!isDirectory2()) {
            return getIdentifier();
        }
        return path;
    }

    @Override
    public boolean isDirectory2() {
        return visible;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public boolean loadDir() {
        return false;
    }

    @Override
    public boolean reload() {
        return false;
    }

    @Override
    public boolean rename(String name) throws RemoteException2 {
        // Only file-level items carry a media row id, so buckets cannot be renamed.
        if (this.rawPath == null)
            throw new RemoteException2(new UnsupportedOperationException());
        return renameFile(rawPath, name);
    }

    @Override
    public void setLastModified(long time) {
        modifiedTime = time;
    }

    @Override
    public void setTitle(String title) {
        this.displayName = title;
    }

    @Override
    protected List listBuckets(FileFilter filter) {
        // Plain bucket listing without top grouping; the filter is passed on but not applied to
        // buckets.
        return loadAlbums(filter, false);
    }

    @Override
    protected List listFiles(FileFilter filter, String bucketId, int start, int count, String orderField) {
        if (bucketId != null) {
            // For fv_top the grouped list itself is shown: the pinned buckets plus the others
            // bucket.
            if (bucketId.equals("fv_top"))
                return loadAlbums(filter, true);
            else if (bucketId.equals("fv_others")) {
                // An others bucket built by mergeSources already holds its children. Any other
                // instance asked for fv_others rebuilds the grouped list and returns the children
                // of the others bucket inside it. If the grouped list has no others bucket, it
                // returns an empty list.
                if (this.children != null) {
                    return this.children;
                }
                List l = loadAlbums(filter, true);
                for (FileItem2 i : (List<FileItem2>) l) {
                    if (i instanceof MediaAlbumFile) {
                        MediaAlbumFile mf = (MediaAlbumFile) i;
                        if (mf.isOthersItem())
                            return mf.children;
                    }
                }
                return new LinkedList();
            }
        }

        // Rows are selected by bucket id with no sort order, so their order is whatever the
        // provider returns.
        Cursor cur = getResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                audioColumns, MediaStore.Audio.Media.BUCKET_ID + "=" + bucketId,
                null, null);

        LinkedList result = new LinkedList();

        if (cur == null) {
            return result;
        }

        try {
            int i = 0;
            while (cur.moveToNext()) {
                i++;
                if (i < start) continue;
                if (count != -1 && i == count)
                    return result;
                String id = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                String identifier = String.format("album://audio/buckets/%s/%s", bucketId, id);
                String data = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                String title = PathUtils2.getName(data);
                long fileSize = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                // DATE_MODIFIED is in seconds; it is multiplied by 1000 when passed to the
                // constructor, which takes milliseconds.
                long modifiedTime = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED));

                String t = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String a = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String al = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                long duration = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

                // Rows with no data path, or whose path is not an existing regular file, are
                // dropped before an item is built.
                if (TextUtils.isEmpty(data) || !isValidFile(data))
                    continue;

                // Each row becomes a non-directory item whose rawPath is the row id, which rename
                // and delete later work from. The filter sees the built item, so it can test its
                // size, title or duration.
                MediaAlbumFile item = new MediaAlbumFile(id, identifier, data, title, false, fileSize, modifiedTime * 1000, t, a, al, duration);
                if (filter != null && !filter.accept(item)) continue;
                result.add(item);
            }
            return result;
        } finally {
            if (cur != null) cur.close();
        }
    }

    /**
     * Check if this is "Others" item (virtual item)
     *
     * @return true if this is the virtual "others" folder
     */
    public boolean isOthersItem() {
        // Same 22-character prefix strip as isTopAlbum, applied to this item's own url and
        // matching only fv_others.
        if (!PathUtils2.isMediaAlbumPath(path))
            return false;
        String last = path.substring(22);
        return !TextUtils.isEmpty(last) && last.equals("fv_others");
    }

    /**
     * Check if a file is valid (exists and is not a directory)
     */
    protected boolean isValidFile(String path) {
        try {
            // Side effect: the checked path is kept in the file field. Any exception during the
            // check counts as invalid.
            file = new File(path);
            return !file.isDirectory() && file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Delete the local file behind the given path through the music source
     */
    protected boolean removeFile(String path) {
        // Deletion needs mounted external storage and a non-blank local path; otherwise false is
        // returned without touching anything.
        if (!android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
                .getExternalStorageState()))
            return false;
        String localPath = toLocalPath(path);
        if (AndroidUtils.isBlank(localPath))
            return false;

        if (canAccessPath(localPath)) {
            MusicFile.fromPath("music://").deleteFile(localPath);
            return true;
        }
        return false;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getLastModified() {
        // Resolution order: delegate first, then a stored nonzero time, then, for the others
        // bucket, the newest child time, which is cached in modifiedTime.
        if (delegate != null)
            return delegate.getLastModified();
        if (modifiedTime != 0) {
            return modifiedTime;
        }
        if (isOthersItem()) {
            if (children != null) {
                for (FileItem2 item : (List<FileItem2>) children) {
                    long childModified = item.getLastModified();
                    // Example: children at 100 and 300 leave 300, and later calls return it
                    // straight from the nonzero check.
                    if (item.getLastModified() > modifiedTime)
                        modifiedTime = childModified;
                }
            }
        }
        return modifiedTime;
    }

    @Override
    public boolean isPinned() {
        // The others bucket always counts as pinned; any other item is pinned when it equals a
        // configured top item.
        if (isOthersItem())
            return true;
        List<FileItem2> items = MusicTopConfig.getInstance().getItems();
        for (FileItem2 item : items) {
            if (item.equals(this)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    @Override
    public boolean delete3(DeleteCallback callback) {
        try {
            // A file item deletes only its own file. A bucket deletes each child quietly and
            // reports true whatever those calls return.
            if (this.rawPath != null) {
                return removeFile(rawPath);
            }
            if (this.visible) {
                if (isOthersItem())
                    throw new RemoteException2(new UnsupportedOperationException());
                List<FileItem2> files = listAll();
                if (files != null) {
                    for (FileItem2 f : files) {
                        f.deleteQuietly();
                    }
                }
                return true;
            }
            return false;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public boolean loadFromCache() {
        return true;
    }

    @Override
    public String getIdentifier() {
        // Delegate id first, then the real file path, then the album url, so the identifiers of
        // file items are filesystem paths.
        if (delegate != null)
            return delegate.getIdentifier();
        if (this.filePath != null)
            return this.filePath;
        return path;
    }

    /**
     * Rename the underlying file and update its media store row
     */
    protected boolean renameFile(String path, String newName) {
        if (!android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
                .getExternalStorageState()))
            return false;
        String localPath = toLocalPath(path);
        if (AndroidUtils.isBlank(localPath))
            return false;

        // The new name is used as a full path, not just a file name, both for the move and for the
        // stored DATA column.
        File from = new File(localPath);
        File to = new File(newName);

        if (!from.exists())
            return false;

        // Fields and the media row change only after the file move succeeds.
        if (!from.renameTo(to))
            return false;

        this.displayName = PathUtils2.getName(newName);
        this.filePath = newName;

        // The delegate is rebuilt, with modification time 0, only if one existed, so that it
        // points at the moved file.
        if (delegate != null) {
            delegate = new LocalFile(filePath, visible, 0);
        }

        // The row is matched by _ID equal to the path argument, which rename passes as rawPath,
        // the row id. The stored title is the new name without its extension.
        String where = MediaStore.Audio.Media._ID + "=" + path;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, PathUtils2.getNameWithoutExt(displayName));
        values.put(MediaStore.Audio.Media.DATA, newName);
        getResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, where, null);
        return true;
    }

    @Override
    public long getTimestamp() {
        // Items without a delegate report timestamp 0.
        if (delegate != null) {
            return delegate.getTimestamp();
        }
        return 0;
    }

    public void setDuration(long duration) {
        this.duration=duration;
    }

    @Override
    public String toUrl() {
        return path;
    }

    @Override
    public InputStream openInputStream3(TypedMap exData) {
        // Streams exist only when a real file backs this item; otherwise null is returned.
        if (delegate != null)
            return delegate.openInputStream3(exData);
        return null;
    }

    @Override
    public long getModifiedTime() {
        // Without a delegate this falls back to getLastModified, so the others bucket reports its
        // newest child time.
        if (delegate != null)
            return delegate.getModifiedTime();
        return getLastModified();
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        // Falls back to the last segment of the identifier when no name was set.
        if (displayName != null)
            return displayName;
        return PathUtils2.getName(getIdentifier());
    }

    @Override
    public OutputStream openOutputStream2(TypedMap exData) {
        if (delegate != null)
            return delegate.openOutputStream2(exData);
        return null;
    }

    @Override
    public String getLocation() {
        return path;
    }

    /**
     * Constructor for audio files inside a bucket
     *
     * @param rawPath      MediaStore.Audio.Media._ID
     * @param path         item url
     * @param filePath     MediaStore.Audio.Media.DATA
     * @param displayName  file name
     * @param visible
     * @param size         MediaStore.Audio.Media.SIZE
     * @param modifiedTime modification time in milliseconds
     * @param title        MediaStore.Audio.Media.TITLE
     */
    public MediaAlbumFile(String rawPath, String path, String filePath, String displayName,
                          boolean visible, long size, long modifiedTime, String title, String artist, String album, long duration) {
        // When a data path exists, visible and modifiedTime are also handed to the LocalFile
        // delegate.
        this.rawPath = rawPath;
        this.path = path;
        this.filePath = filePath;
        this.displayName = displayName;
        this.modifiedTime = modifiedTime;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.size = size;
        this.visible = visible;
        if (filePath != null)
            delegate = new LocalFile(filePath, visible, modifiedTime);
    }

    /**
     * Constructor for albums (buckets)
     *
     * @param path        bucket url
     * @param filePath    folder of the bucket
     * @param visible
     * @param displayName
     */
    public MediaAlbumFile(String path, String filePath, boolean visible, String displayName) {
        // Buckets from loadAlbums get their folder as filePath, so their delegate is a LocalFile
        // on that folder with time 0. The others bucket passes null and has no delegate.
        resolver = FooApp.context.getContentResolver();
        this.path = path;
        this.filePath = filePath;
        if (filePath != null)
            delegate = new LocalFile(filePath, visible, 0);
        this.visible = visible;
        this.displayName = displayName;
    }

    // Rethrows a checked exception (RemoteException2) without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked Throwable escape as if it were unchecked. The declared
        // return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
