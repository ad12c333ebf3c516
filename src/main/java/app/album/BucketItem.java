/*
 * Exposes document files indexed by Android's MediaStore as album buckets, one per bucket_id, plus
 * the files inside each bucket. queryBuckets runs one MediaStore query using the selection from
 * buildSelection and folds its rows into bucket items carrying child_count and child_size extras.
 * groupOthers then adds scanned folders and may collapse unpinned buckets into a synthetic
 * fv_others bucket. listFiles answers a single bucket and routes the reserved names fv_top and
 * fv_others back through the grouped bucket query. File entries keep their MediaStore _id in
 * sourcePath and their disk path in filePath, with a LocalFile delegate supplying identifier,
 * timestamps and streams.
 */
package app.album;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.FileTypes;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.TypedMap;

import mediascan.FolderRegistry;
import mediascan.MediaFolder;

import file.filter.FileFilter;

import app.item.BookFile;
import app.item.DeleteCallback;
import app.item.FileItem2;
import app.item.RemoteException2;

import app.source.LocalFile;

import com.galnono.android.FooApp;
import com.galnono.android.task.BaseTask;

import app.config.BookTopConfig;

import app.sort.Timed;

public class BucketItem extends AlbumItem implements Timed {
    /**
     * Projection for the per-bucket file query in listFiles; each accepted row becomes one file
     * BucketItem.
     */
    static final String[] FILE_COLUMNS = new String[]{"_id", "title", "_data", "_size", "date_modified", "mime_type"};
    /**
     * Set by isValidFile, as a side effect, to the last path it checked.
     */
    protected File file;
    protected ContentResolver resolver = null;
    /**
     * File entries built by listFiles hold their MediaStore _id here, which rename requires and
     * renameFile uses in its update selection. It stays null for buckets, so they can be neither
     * renamed nor deleted.
     */
    private String sourcePath = null;
    private int position = -1;
    /**
     * LocalFile over filePath when one was given; identifier, timestamp, last-modified time and
     * streams are taken from it when present.
     */
    private FileItem2 delegate;
    private String title = null;
    private long modifiedTime = 0L;
    private long createdTime = 0L;
    private long size = 0L;
    /**
     * Doubles as the directory flag: buckets are built with true and file rows with false, and
     * isDirectory2 returns it.
     */
    private boolean local = true;
    /**
     * Running totals filled by queryBuckets, one increment plus the row's _size per matching row,
     * then copied into the child_count and child_size extras.
     */
    private int childCount = 0;
    private long childSize = 0L;
    /**
     * Cache for buildSelection, set only once a selection string has been built.
     */
    private String selection = null;

    /**
     * Leaves local at its default true, so the item is treated as a directory, and has no
     * delegate.
     */
    public BucketItem(String path) {
        this.delegate = null;
        this.path = path;
        this.resolver = FooApp.context.getContentResolver();
        this.title = PathUtils2.getNameWithoutExt(path);
    }

    /**
     * Builds a bucket-style item. The identifier becomes filePath and, when not null, the
     * LocalFile delegate; a null identifier leaves getIdentifier to fall back to path.
     */
    public BucketItem(String path, String identifier, boolean local, String title) {
        this.resolver = FooApp.context.getContentResolver();
        this.path = path;
        this.filePath = identifier;
        this.delegate = null;
        if (identifier == null) {
            this.delegate = null;
        } else {
            this.delegate = new LocalFile(identifier, local, 0L);
        }

        this.local = local;
        this.title = title;
    }

    /**
     * Builds a file entry from one MediaStore row. The resolver stays null until getResolver is
     * called.
     */
    public BucketItem(String sourcePath, String path, String filePath, String title, boolean local, long size, long modifiedTime) {
        this.sourcePath = sourcePath;
        this.path = path;
        this.title = title;
        this.filePath = filePath;
        this.size = size;
        this.local = local;
        this.modifiedTime = modifiedTime;
        if (filePath == null) {
            this.delegate = null;
        } else {
            this.delegate = new LocalFile(filePath, local, 0L);
        }
    }

    public static BucketItem fromPath(String path) {
        return PathUtils2.isLocalPath(path) ? new BucketItem(path) : null;
    }

    /**
     * Returns false unless external storage reports "mounted". Otherwise it returns true when the
     * item at path cannot be loaded from cache, and the outcome of deleteQuietly when it can.
     */
    private boolean isAccessible(String path) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            return false;
        } else {
            FileItem2 item = FileItem2.create(path);
            if (!item.loadFromCache()) {
                return true;
            } else {
                return item.deleteQuietly();
            }
        }
    }

    // Adds the scanned book folders, then optionally keeps pinned buckets and folds the rest into one "others" bucket.
    private List groupOthers(List result, boolean grouped) {
        for (MediaFolder folder : (List<MediaFolder>) FolderRegistry.getInstance().copyWithFilter("bookscan://")) {
            if (!result.contains(folder) && !folder.getIdentifier().equals("pic://")) {
                MediaFolder.FolderStats stats = folder.getStats(FileFilter.OFFICE_FILES);
                if (stats != null) {
                    folder.putExtra("child_count", stats.count);
                    folder.putExtra("child_size", stats.size);
                }
                result.add(folder);
            }
        }

        // Grouping happens only when asked and when the BookTopConfig list is non-empty; otherwise
        // result is returned as built.
        if (grouped) {
            List topItems = BookTopConfig.getInstance().getItems();
            if (topItems != null && topItems.size() > 0) {
                ArrayList pinned = new ArrayList();
                ArrayList others = new ArrayList();

                // Each item goes to pinned if it equals any configured top item and to others if
                // not, keeping the order of result.
                for (FileItem2 item : (List<FileItem2>) result) {
                    boolean isTop = false;
                    for (FileItem2 topItem : (List<FileItem2>) topItems) {
                        if (topItem.equals(item)) {
                            isTop = true;
                        }
                    }

                    if (isTop) {
                        pinned.add(item);
                    } else {
                        others.add(item);
                    }
                }

                if (others.size() > 0) {
                    String uri = bucketUriForName("fv_others");
                    // The others bucket has a null identifier, so it gets no delegate, and its
                    // path ends in fv_others, the name isOthersItem checks for.
                    BucketItem othersItem = new BucketItem(uri, null, true, ResourceUtil.getString(StringResources.setting_other));
                    othersItem.children = others;
                    // Called for its side effect: with no delegate and no stored time,
                    // getLastModified can take the latest child time and store it in modifiedTime.
                    othersItem.getLastModified();

                    // Sums the children's extras. If reading or unboxing any child's extras
                    // throws, the exception is printed and the others bucket keeps no totals.
                    try {
                        int count = 0;
                        long totalSize = 0L;
                        for (FileItem2 item : (List<FileItem2>) others) {
                            count += ((Integer) item.getExtra("child_count")).intValue();
                            totalSize += (Long) item.getExtra("child_size");
                        }

                        othersItem.putExtra("child_count", count);
                        othersItem.putExtra("child_size", totalSize);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    pinned.add(othersItem);
                }

                // Grouping is kept only with at least two entries. If nothing matched the top
                // list, pinned holds just the others bucket, so the plain result is returned
                // instead. For result [A, B, C] with B pinned, the list becomes [B, others(A, C)].
                if (pinned.size() > 1) {
                    return pinned;
                }

                return result;
            }
        }

        return result;
    }

    private String toLocalPath(String path) {
        return PathUtils2.toLocalPath(path);
    }

    private static String bucketUriForId(long id) {
        return String.format("album://book/buckets/%s", id);
    }

    private static String bucketUriForName(String name) {
        return String.format("album://book/buckets/%s", name);
    }

    private ContentResolver getResolver() {
        if (this.resolver == null) {
            this.resolver = FooApp.context.getContentResolver();
        }

        return this.resolver;
    }

    /**
     * For extensions "a;b" this builds: mime_type like 'text/%' or ((mime_type like
     * 'application/%' or mime_type is null) and (_display_name like '%a' or _display_name like
     * '%b')). sqlEscapeString quotes each pattern. When documentExtensions returns null, null is
     * returned and nothing is cached, so the next call tries again.
     */
    private String buildSelection() {
        String cached;
        if ((cached = this.selection) != null) {
            return cached;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("mime_type");
        builder.append(" like ");
        builder.append(DatabaseUtils.sqlEscapeString("text/%"));
        String extensions;
        if ((extensions = FileTypes.documentExtensions()) == null) {
            return null;
        } else {
            String[] parts = extensions.split(";");
            int count = parts.length;
            if (count > 0) {
                builder.append(" or (");
                builder.append("(");
                builder.append("mime_type");
                builder.append(" like ");
                builder.append(DatabaseUtils.sqlEscapeString("application/%"));
                builder.append(" or ");
                builder.append("mime_type");
                builder.append(" is null");
                builder.append(")");
                builder.append(" and (");

                for(int i = 0; i < count; ++i) {
                    if (i > 0) {
                        builder.append(" or ");
                    }

                    builder.append("_display_name");
                    builder.append(" like ");
                    builder.append(DatabaseUtils.sqlEscapeString("%" + parts[i]));
                }

                builder.append("))");
            }

            this.selection = builder.toString();
            return this.selection;
        }
    }

    public static String topUri() {
        return bucketUriForName("fv_top");
    }

    public static boolean isTopUri(String uri) {
        if (!PathUtils2.isLocalPath(uri)) {
            return false;
        } else {
            String name = uri.substring(21);
            return !TextUtils.isEmpty(name) && name.equals("fv_top");
        }
    }

    @Override
    public String getPath2() {
        // Buckets report their album URI; file entries report the identifier from their delegate
        // or filePath.
        return !this.isDirectory2() ? this.getIdentifier() : this.path;
    }

    @Override
    public boolean isDirectory2() {
        return this.local;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getSize() {
        return this.size;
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
    public boolean rename(String path) throws RemoteException2 {
        // Only file entries carry a sourcePath; any other item throws a wrapped
        // UnsupportedOperationException.
        if (this.sourcePath == null) {
            throw new RemoteException2(new UnsupportedOperationException());
        } else {
            return this.renameFile(this.sourcePath, path);
        }
    }

    @Override
    public void setCreatedTime(long time) {
        super.setCreatedTime(time);
        // Also kept locally so getModifiedTime prefers it over the last-modified time.
        this.createdTime = time;
    }

    @Override
    public void setLastModified(long time) {
        this.modifiedTime = time;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected List listBuckets(FileFilter filter) {
        return this.queryBuckets(filter, false);
    }

    /**
     * fv_top returns the grouped bucket list. fv_others returns the cached children, or the
     * children of the others bucket found in a fresh grouped query, and falls through to the
     * bucket_id query if none is found.
     */
    @Override
    protected List listFiles(FileFilter filter, String bucketName, int from, int to, String uri) {
        if (bucketName != null) {
            if (bucketName.equals("fv_top")) {
                return this.queryBuckets(filter, true);
            }

            if (bucketName.equals("fv_others")) {
                if (this.children != null) {
                    return this.children;
                }

                Iterator it = this.queryBuckets(filter, true).iterator();

                while(it.hasNext()) {
                    FileItem2 bucket = (FileItem2)it.next();
                    if (bucket instanceof BucketItem && ((BucketItem)bucket).isOthersItem()) {
                        return ((BucketItem)bucket).children;
                    }
                }
            }
        }

        String id;
        String path;
        long size;
        long modifiedTime;
        // Every other name is matched against bucket_id; a null bucketName is passed as the string
        // "null".
        Cursor cursor = this.getResolver().query(MediaStore.Files.getContentUri("external"), FILE_COLUMNS, "bucket_id=?", new String[]{String.valueOf(bucketName)}, null);
        LinkedList list = new LinkedList();
        // A null cursor yields an empty list rather than null.
        if (cursor == null) {
            return list;
        }
        int index = 0;
        try {
            // index counts every cursor row, skipped ones included, so from and to are row
            // positions. Rows before from are passed over, and the loop stops on reaching to,
            // which is excluded. With from 3 and to 6, rows 3, 4 and 5 are considered.
            while (cursor.moveToNext()) {
                index++;
                if (index < from) {
                    continue;
                } else if (to != -1 && index == to) {
                    break;
                }
                id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                // Child paths nest the row _id under the bucket, giving three path segments, for
                // which AlbumItem.list returns null.
                path = String.format("album://book/buckets/%s/%s", bucketName, id);
                String sourcePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                String title2 = PathUtils2.getNameWithoutExt(sourcePath);
                size = cursor.getLong(cursor.getColumnIndexOrThrow("_size"));
                modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
                // Rows with no _data, or whose file is missing or is a directory, are dropped; the
                // filter then sees the built item.
                if (!TextUtils.isEmpty(sourcePath) && this.isValidFile(sourcePath)) {
                    // The argument order puts the _id into sourcePath and the disk path into
                    // filePath. date_modified is multiplied by 1000, read as seconds and stored as
                    // milliseconds.
                    BucketItem item = new BucketItem(id, path, sourcePath, title2, false, size, modifiedTime * 1000L);
                    if (filter == null || filter.accept(item)) {
                        list.add(item);
                    }
                }
            }
            return list;
        } finally {
            cursor.close();
        }
    }

    @Override
    public boolean isOthersItem() {
        if (!PathUtils2.isLocalPath(this.path)) {
            return false;
        } else {
            // Same 21-character prefix cut as isTopUri.
            String name = this.path.substring(21);
            return !TextUtils.isEmpty(name) && name.equals("fv_others");
        }
    }

    /**
     * Accepts only existing non-directories; any exception while checking counts as invalid.
     */
    protected boolean isValidFile(String path) {
        try {
            this.file = new File(path);
            if (!this.file.isDirectory() && this.file.exists()) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    protected boolean addBookmark(String path) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            return false;
        } else {
            String localPath = this.toLocalPath(path);
            if (AndroidUtils.isBlank(localPath)) {
                return false;
            } else if (this.isAccessible(localPath)) {
                BookFile file = BookFile.fromPath("book://");
                file.deleteFile(localPath);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public long getDuration() {
        return 0L;
    }

    @Override
    public long getLastModified() {
        // Resolution order: delegate, then stored time, then, for the others bucket, the latest
        // child time. That last value is stored, so later calls stop at the second branch. With
        // child times 5 and 9 the result is 9; without children it stays 0.
        if (this.delegate != null) {
            return this.delegate.getLastModified();
        } else if (this.modifiedTime != 0L) {
            return this.modifiedTime;
        } else {
            if (this.isOthersItem() && this.children != null) {
                for (FileItem2 child : (List<FileItem2>) this.children) {
                    long value = child.getLastModified();
                    if (child.getLastModified() > this.modifiedTime) {
                        this.modifiedTime = value;
                    }
                }
            }
            return this.modifiedTime;
        }
    }

    @Override
    public boolean isPinned() {
        // The others bucket counts as pinned without consulting the configured top items.
        if (this.isOthersItem()) {
            return true;
        } else {
            for (FileItem2 item : (List<FileItem2>) BookTopConfig.getInstance().getItems()) {
                if (item.equals(this)) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    /**
     * Runs one MediaStore query over all matching document rows and groups them by bucket_id;
     * others decides whether groupOthers collapses unpinned buckets.
     */
    protected List queryBuckets(FileFilter fileFilter, boolean others) {
        Cursor cursor = this.resolver.query(MediaStore.Files.getContentUri("external"), new String[]{"bucket_id", "bucket_display_name", "_data", "date_modified", "_size"}, this.buildSelection(), null, null);
        List list = new LinkedList();
        if (cursor == null) {
            return list;
        } else {
            try {
                BaseTask task = BaseTask.getCurrentTask();
                int bucketIdIdx = cursor.getColumnIndex("bucket_id");
                int bucketNameIdx = cursor.getColumnIndex("bucket_display_name");
                int sourcePathIdx = cursor.getColumnIndex("_data");
                int sizeIdx = cursor.getColumnIndex("_size");
                int modifiedIdx = cursor.getColumnIndex("date_modified");
                HashMap map = new HashMap();
                // Stops early when the running task is cancelled or finished.
                while (cursor.moveToNext() && (task == null || !task.isStopping() && !task.isTaskFinish())) {
                    long id = cursor.getLong(bucketIdIdx);
                    // The first valid row of a bucket creates it, seeded with that row's
                    // date_modified, a count of 1 and its size. If that row fails the checks, the
                    // id stays unmapped and a later row of the same bucket can create it. Later
                    // rows only add to count and size, without the validity check: three rows of
                    // 100, 200 and 300 bytes give child_count 3 and child_size 600.
                    if (!map.containsKey(id)) {
                        String bucketName = cursor.getString(bucketNameIdx);
                        String firstSourcePath = cursor.getString(sourcePathIdx);
                        String parentName = PathUtils2.getParentName(firstSourcePath);
                        if (!AndroidUtils.isBlank(parentName) && this.isValidFile(firstSourcePath)) {
                            // The bucket's identifier is the parent name of its first file, so its
                            // delegate is a LocalFile over that value.
                            BucketItem bucket = new BucketItem(bucketUriForId(id), parentName, true, bucketName);
                            bucket.setLastModified(cursor.getLong(modifiedIdx));
                            bucket.childCount++;
                            bucket.childSize = bucket.childSize + cursor.getLong(sizeIdx);
                            map.put(id, bucket);
                            list.add(bucket);
                        }
                    } else {
                        BucketItem bucket = (BucketItem)map.get(id);
                        bucket.childCount++;
                        bucket.childSize = bucket.childSize + cursor.getLong(sizeIdx);
                    }
                }
                // Extras are written after the scan so each bucket carries its final totals.
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    BucketItem bucket = (BucketItem)iterator.next();
                    bucket.putExtra("child_count", bucket.childCount);
                    bucket.putExtra("child_size", bucket.childSize);
                }
                list = this.groupOthers(list, others);
                return list;
            } finally {
                cursor.close();
            }
        }
    }

    @Override
    public boolean delete3(DeleteCallback callback) {
        // Only file entries, which have a sourcePath, go on to addBookmark with their disk path;
        // every other item returns false.
        return this.sourcePath != null ? this.addBookmark(this.filePath) : false;
    }

    @Override
    public boolean loadFromCache() {
        return true;
    }

    @Override
    public String getIdentifier() {
        // Falls back from the delegate to filePath, then to the album path.
        if (this.delegate != null) {
            return this.delegate.getIdentifier();
        } else {
            return this.filePath != null ? this.filePath : this.path;
        }
    }

    @Override
    public long getTimestamp() {
        return this.delegate != null ? this.delegate.getTimestamp() : 0L;
    }

    /**
     * The file moved is the one at filePath; source is only the MediaStore _id used to update the
     * row afterwards. The disk rename comes first, so the MediaStore row, title and filePath
     * change only when renameTo succeeds.
     */
    protected boolean renameFile(String source, String destination) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            return false;
        } else {
            String localPath = this.toLocalPath(this.filePath);
            if (AndroidUtils.isBlank(localPath)) {
                return false;
            } else {
                File sourceFile = new File(localPath);
                File destinationFile = new File(destination);
                if (!sourceFile.exists()) {
                    return false;
                } else if (!sourceFile.renameTo(destinationFile)) {
                    return false;
                } else {
                    this.title = PathUtils2.getNameWithoutExt(destination);
                    this.filePath = destination;
                    // The delegate is rebuilt over the new path only when one existed before.
                    if (this.delegate != null) {
                        this.delegate = new LocalFile(this.filePath, this.local, 0L);
                    }

                    String selection = "_id=" + source;
                    ContentValues values = new ContentValues();
                    values.put("title", this.title);
                    values.put("_data", destination);
                    // Writes the new title and _data into the row whose _id matches source.
                    this.getResolver().update(MediaStore.Files.getContentUri("external"), values, selection, null);
                    return true;
                }
            }
        }
    }

    @Override
    public String toUrl() {
        return this.path;
    }

    @Override
    public InputStream openInputStream3(TypedMap params) {
        return this.delegate != null ? this.delegate.openInputStream3(params) : null;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap params) {
        return this.delegate != null ? this.delegate.openOutputStream2(params) : null;
    }

    @Override
    public String getTitle2() {
        // With no title, the identifier's name without extension is used.
        return this.title != null ? this.title : PathUtils2.getNameWithoutExt(this.getIdentifier());
    }

    @Override
    public String getLocation() {
        return this.path;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public long getModifiedTime() {
        // A positive created time set through setCreatedTime wins; otherwise the last-modified
        // time is used.
        return this.createdTime > 0L ? this.createdTime : this.getLastModified();
    }
}
