/*
 * Exposes the device's MediaStore images as browsable albums (buckets) and as single picture
 * items, both as LocalAlbumFile instances. Bucket listing goes through listBuckets: before Android
 * Q it runs one grouped query, and from Q on listBucketsQ adds up the rows itself. Either way each
 * bucket gets "child_count" and "child_size" extras, and groupOthers then merges in registry
 * folders and may fold unpinned albums into a synthetic "fv_others" album. listFiles queries one
 * bucket's images and builds per-image items whose albumKey holds the MediaStore _ID. Rename and
 * delete on such an item resolve the file through that id, while timestamps, identifier and
 * streams go through a LocalFile delegate built from the file path.
 */
package app.album;

import app.util2.AndroidVersion;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galnono.android.FooApp;
import com.galnono.android.task.BaseTask;

import app.config.PicTopConfig;
import app.item.DeleteCallback;
import app.item.FileItem2;
import app.item.PictureFile;
import app.item.RemoteException2;
import app.source.LocalFile;
import app.sort.Countable;
import app.util2.PathUtils2;
import app.util2.ImageUtils;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.TypedMap;
import file.filter.FileFilter;
import lombok.SneakyThrows;
import mediascan.FolderRegistry;
import mediascan.MediaFolder;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LocalAlbumFile extends AlbumItem implements Countable {
    /**
     * Columns read by name in listFiles; the "datetaken" literal is the column that listFiles
     * later reads through DATE_TAKEN.
     */
    static final String[] PROJECTION = new String[]{MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.MIME_TYPE, "datetaken",
            MediaStore.Images.Media.MINI_THUMB_MAGIC, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT}; // for album
    private static final String[] EMPTY = new String[0];
    /**
     * Set as a side effect of isExistingFile, so it holds whichever path was checked last.
     */
    protected File file;
    /**
     * The two path-based constructors fill this, but the per-image constructor leaves it null;
     * getResolver fills it lazily, while listBuckets and listBucketsQ read the field directly.
     */
    protected ContentResolver resolver = null;
    /**
     * MediaStore _ID of a single image; null for bucket and synthetic albums, and rename/delete3
     * branch on it.
     */
    private String albumKey = null;
    private int index = -1;
    private String title = null;
    private long dateModified = 0;
    private long dateTaken = 0;
    private long size = 0L;
    private boolean visible = true;
    /**
     * Width/height pair; null until known, filled by the constructor only when both values are
     * positive, otherwise read from the file by getDimensions.
     */
    private int[] dimensions;
    protected long pixels = 0L;
    /**
     * LocalFile wrapper around filePath; when present it supplies identifier, timestamps and
     * streams.
     */
    private FileItem2 delegate = null;
    /**
     * Running totals used only while listBucketsQ aggregates rows, then copied into the
     * "child_count" extra (and childSize into "child_size").
     */
    private int childCount = 0;
    private long childSize = 0L;

    /**
     * Builds an item from an album URI alone; the title is the last segment of that URI.
     */
    public LocalAlbumFile(String path) {
        resolver = FooApp.context.getContentResolver();
        this.path = path;
        title = PathUtils2.getName(path);
    }

    /**
     * Bucket-style constructor: path is the album URI and filePath the folder on disk; the
     * delegate starts with a modified time of 0.
     */
    public LocalAlbumFile(String path, String filePath, boolean visible, String title) {
        resolver = FooApp.context.getContentResolver();
        this.path = path;
        this.filePath = filePath;
        if (filePath != null) {
            this.delegate = new LocalFile(filePath, visible, 0);
        }
        this.visible = visible;
        this.title = title;
    }

    /**
     * Per-image constructor used by listFiles; selection becomes the item URI in path. For width
     * 4000 and height 3000 dimensions becomes {4000, 3000}; a width of 0 leaves it null so
     * getDimensions decodes the file instead.
     */
    public LocalAlbumFile(String album, String selection, String filePath, String title, boolean visible, long size, long dateModified, long dateTaken, int width, int height) {
        albumKey = album;
        this.path = selection;
        this.filePath = filePath;
        this.title = title;
        this.dateModified = dateModified;
        this.dateTaken = dateTaken;
        this.size = size;
        this.visible = visible;

        if (filePath != null) {
            this.delegate = new LocalFile(filePath, visible, dateModified);
        }


        if (width > 0 && height > 0) {
            this.dimensions = new int[2];
            dimensions[0] = width;
            dimensions[1] = height;
        }
    }

    /**
     * Returns null for any path that PathUtils2 does not treat as an album path.
     */
    public static LocalAlbumFile fromPath(String path) {
        if (PathUtils2.isAlbumPath(path)) return new LocalAlbumFile(path);
        return null;
    }

    private boolean isPathAccessible(String path) {
        // Unmounted external storage means the path cannot be used at all.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return false;

        FileItem2 fi = FileItem2.create(path);
        if (!fi.loadFromCache()) return true;
        return fi.deleteQuietly();
    }

    private List groupOthers(List list, boolean check) {
        List<MediaFolder> fList = FolderRegistry.getInstance().copyWithFilter("picscan://");
        for (MediaFolder f : fList) {
            if (!list.contains(f) && !f.getIdentifier().equals("pic://")) {
                MediaFolder.FolderStats stats = f.getStats(FileFilter.IMAGE_FILES);
                if (stats != null) {
                    f.putExtra("child_count", stats.count);
                    f.putExtra("child_size", stats.size);
                }
                list.add(f);
            }
        }

        // Example: pinned [A], list [A, B, C] gives [A, Others(B, C)], which is returned because
        // it has two entries; if nothing is pinned the result is [Others] alone, so the flat list
        // is returned instead.
        if (check) {
            List<FileItem2> l = PicTopConfig.getInstance().getItems();
            if (l != null && l.size() > 0) {
                List others = new ArrayList();
                List topAlbums = new ArrayList();
                for (Object item : list) {
                    boolean isTop = false;
                    for (FileItem2 top : l) {
                        if (top.equals(item)) isTop = true;
                    }
                    if (isTop) topAlbums.add(item);
                    else others.add(item);
                }
                if (others.size() > 0) {
                    LocalAlbumFile album = new LocalAlbumFile(buildAlbumUri("fv_others"), null, true, ResourceUtil.getString(StringResources.setting_other));
                    album.children = others;
                    // Each extra is unboxed as Integer/Long, so an entry lacking them throws here;
                    // the Others album is still added, just without totals.
                    try {
                        int count = 0;
                        long size = 0;
                        for (Object item : others) {
                            FileItem2 otherItem = (FileItem2) item;
                            count += (Integer) otherItem.getExtra("child_count");
                            size += (Long) otherItem.getExtra("child_size");
                        }
                        album.putExtra("child_count", count);
                        album.putExtra("child_size", size);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    topAlbums.add(album);
                }
                if (topAlbums.size() > 1) return topAlbums;
            }
        }

        return list;
    }

    /**
     * Returns the DATA column of the first matching row, or null when the cursor is null or no row
     * matches; the cursor is closed before returning.
     */
    private String getPathById(String id) {
        Cursor ca = MediaStore.Images.Media.query(this.getResolver(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA},
                MediaStore.Images.Media._ID + "=" + "\'" + id + "\'", null, (String) null);
        if (ca == null) return null;
        String filePath = null;
        if (ca.moveToNext()) {
            filePath = ca.getString(0);
        }
        ca.close();
        return filePath;
    }

    private String buildBucketUri(long bucketId) {
        return String.format("album://local/buckets/%s", bucketId);
    }

    public static String buildAlbumUri(String bucketId) {
        return String.format("album://local/buckets/%s", bucketId);
    }

    // only handle picture items
    private List listBuckets(FileFilter filter, boolean check) {
        // Android Q and later take the aggregation path in listBucketsQ.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q) {
            return listBucketsQ(filter, check);
        }

        // closes the implicit WHERE parenthesis so the rows can be grouped by bucket
        String selection = "1=1) " + "group by (" + MediaStore.Images.ImageColumns.BUCKET_ID;
        // One row per bucket: its id, display name, the DATA of one of its images (used to derive
        // the folder), the image count and the summed size.
        Cursor ca = MediaStore.Images.Media.query(this.resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA, "count(" + MediaStore.Images.ImageColumns.BUCKET_ID + ")", "sum(" + MediaStore.Images.ImageColumns.SIZE + ")"}, selection, null, null);
        List<FileItem2> list = new LinkedList<>();
        if (ca == null) return list;

        try {
            // The current background task, if any, is polled each row so a stopped or finished
            // task cuts the listing short.
            BaseTask task = BaseTask.getCurrentTask();
            int bucketIndex = ca.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
            int bucketNameIndex = ca.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            int dataIndex = ca.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            // Aggregate columns are looked up by the exact expression text used in the projection,
            // so both strings must stay identical.
            int countIndex = ca.getColumnIndex("count(" + MediaStore.Images.ImageColumns.BUCKET_ID + ")");
            int sizeIndex = ca.getColumnIndex("sum(" + MediaStore.Images.ImageColumns.SIZE + ")");
            while (ca.moveToNext()) {
                if (task != null && (task.isStopping() || task.isTaskFinish()))
                    break;
                String id = ca.getString(bucketIndex);
                String name = ca.getString(bucketNameIndex);
                String path = ca.getString(dataIndex);
                int[] count = new int[1];
                count[0] = ca.getInt(countIndex);
                long[] size = new long[1];
                size[0] = ca.getLong(sizeIndex);
                String p = PathUtils2.getParentPath(path);

                // Buckets whose folder cannot be derived, or whose count is not positive, are left
                // out.
                if (AndroidUtils.isBlank(p) || count[0] <= 0 || count[0] <= 0) continue;

                // The item URI carries the bucket id, while filePath holds the folder path taken
                // from the image's parent directory.
                FileItem2 newItem = new LocalAlbumFile(this.buildAlbumUri(id), p, true, name);
                newItem.putExtra("child_count", count[0]);
                newItem.putExtra("child_size", size[0]);

                list.add(newItem);
            }
        } finally {
            ca.close();
        }
        return groupOthers(list, check);
    }

    /**
     * Lazily fills the resolver for items built with the per-image constructor.
     */
    private ContentResolver getResolver() {
        if (this.resolver == null) {
            this.resolver = FooApp.context.getContentResolver();
        }

        return this.resolver;
    }

    public static String topAlbumUri() {
        return buildAlbumUri("fv_top");
    }

    public static boolean isTopAlbum(String path) {
        if (!PathUtils2.isAlbumBucketPath(path)) return false;
        String id = path.substring("album://local/buckets".length() + 1);
        if (TextUtils.isEmpty(id)) return false;
        return id.equals("fv_top");
    }

    /**
     * The visible flag doubles as the directory flag: bucket items are built with true, per-image
     * items with false.
     */
    @Override
    public boolean isDirectory2() {
        return this.visible;
    }


    @Override
    public String getPath2() {
        // Directories report their album URI, single pictures their file identifier.
        return this.isDirectory2() ? this.path : this.getIdentifier();
    }


    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public boolean loadDir() {
        return false;
    }

    @Override
    protected List listBuckets(FileFilter filter) {
        return listBuckets(filter, false);
    }

    /**
     * parentPath "fv_top" returns the grouped bucket list, and "fv_others" returns the cached
     * children or re-lists buckets to find the Others album. Any other value, including an
     * unmatched "fv_others", is used as the bucket_id bind argument.
     */
    @Override
    protected List listFiles(FileFilter filter, String parentPath, int offset, int max, String sortBy) {
        if (parentPath != null) {
            if (parentPath.equals("fv_top")) return listBuckets(filter, true);
            if (parentPath.equals("fv_others")) {
                if (children != null) return children;
                List<FileItem2> fs = listBuckets(filter, true);
                for (FileItem2 fi : fs) {
                    if (!(fi instanceof LocalAlbumFile)) continue;
                    LocalAlbumFile album = (LocalAlbumFile) fi;
                    if (album.isOthersItem()) return album.children;
                }
            }
        }
        String selection = "bucket_id = ?";

        Cursor ca = MediaStore.Images.Media.query(this.getResolver(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                selection, this.buildSelectionArgs(parentPath), null);
        List<FileItem2> arr = new LinkedList<>();
        if (ca == null) return arr;
        int index = 0;

        try {
            while (ca.moveToNext()) {
                // index is the 1-based row position; rows below offset are skipped and the listing
                // ends when the position reaches max, while -1 means no limit.
                if (++index < offset) {
                    continue;
                } else if (max != -1 && index == max) {
                    return arr;
                }
                String id = ca.getString(
                        ca.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
                String uri = String.format("album://local/buckets/%s/%s", parentPath, id);
                String filePath = ca.getString(
                        ca.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                String title = PathUtils2.getName(filePath);
                long size = ca.getLong(ca.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE));
                long dateModified = ca.getLong(ca.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED));
                long dateTaken = ca.getLong(ca.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN));

                // Rows with an empty path or no regular file on disk are dropped; the filter runs
                // on the built item, and rejected rows still advance the index.
                if (!TextUtils.isEmpty(filePath) && isExistingFile(filePath)) {
                    // DATE_MODIFIED is stored in seconds and is scaled to milliseconds here;
                    // dateTaken is passed through unchanged and visible=false marks a picture.
                    LocalAlbumFile file = new LocalAlbumFile(id, uri, filePath, title, false, size, dateModified * 1000L, dateTaken,
                            ca.getInt(ca.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.WIDTH)),
                            ca.getInt(ca.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.HEIGHT)));
                    if (filter != null && !filter.accept(file)) continue;
                    arr.add(file);
                }

            }
        } finally {
            ca.close();
        }
        return arr;
    }

    @Override
    public boolean isOthersItem() {
        // Same prefix parsing as isTopAlbum, matching the synthetic "fv_others" id.
        if (!PathUtils2.isAlbumBucketPath(path)) return false;
        String id = path.substring("album://local/buckets".length() + 1);
        if (TextUtils.isEmpty(id)) return false;
        return id.equals("fv_others");
    }

    @Override
    public boolean reload() {
        return false;
    }

    protected boolean isExistingFile(String path) {
        file = new File(path);
        return !file.isDirectory() && file.exists();
    }

    /**
     * Requires mounted storage and a path resolvable from the MediaStore id; the file is then
     * removed through the picture root.
     */
    protected boolean deleteImage(String id) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return false;

        String filePath = getPathById(id);
        if (AndroidUtils.isBlank(filePath)) return false;
        if (isPathAccessible(filePath)) {
            PictureFile picRoot = PictureFile.createPicRoot();
            picRoot.deleteFile(filePath);
            return true;
        }
        return false;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getCount() {
        return dateTaken;
    }

    @Override
    public boolean rename(String name) throws RemoteException2 {
        // Only per-image items can be renamed; the given name is used as the full new path by
        // renameImage.
        if (albumKey == null) throw new RemoteException2(new UnsupportedOperationException());
        return renameImage(albumKey, name);
    }

    @Override
    public void setLastModified(long time) {

    }

    @Override
    public long getLastModified() {
        // Precedence is delegate, then a stored time; for the Others album the newest child time
        // is cached in dateModified, so later calls stop at the second check.
        if (delegate != null) return delegate.getLastModified();

        if (dateModified != 0) return dateModified;

        if (isOthersItem() && children != null) {
            for (FileItem2 item : (List<FileItem2>) children) {
                long dateModified = item.getLastModified();
                if (item.getLastModified() > this.dateModified) {
                    this.dateModified = dateModified;
                }
            }
        }

        return dateModified;
    }

    @Override
    public boolean isPinned() {

        // The Others album always counts as pinned; any other album is pinned when it equals an
        // item in PicTopConfig.
        if (isOthersItem()) return true;

        List<FileItem2> l = PicTopConfig.getInstance().getItems();
        for (FileItem2 item : l) {
            if (item.equals(this)) return true;
        }

        return false;
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }


    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Without GROUP BY on Q, every image row is read and summed per bucket id; the first row seen
     * supplies the name and folder. Three images of 10, 20 and 30 bytes in bucket 7 give one item
     * with count 3 and size 60.
     */
    protected List listBucketsQ(FileFilter filter, boolean check) {
        Cursor ca = MediaStore.Images.Media.query(this.resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_MODIFIED, MediaStore.Images.ImageColumns.SIZE}, null, null, null);
        List<FileItem2> list = new LinkedList<>();

        if (ca == null) return list;

        try {
            BaseTask task = BaseTask.getCurrentTask();
            int bucketIndex = ca.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
            int bucketNameIndex = ca.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            int dataIndex = ca.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int sizeIndex = ca.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
            int dateModifiedIndex = ca.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);

            Map<Long, LocalAlbumFile> map = new HashMap(); // key - bucketId, skip same items
            while (ca.moveToNext()) {
                if (task != null && (task.isStopping() || task.isTaskFinish())) {
                    break;
                }

                long id = ca.getLong(bucketIndex);
                LocalAlbumFile item = map.get(id);
                if (item == null) {
                    String name = ca.getString(bucketNameIndex);
                    String strPath = ca.getString(dataIndex);
                    String path = PathUtils2.getParentPath(strPath);

                    // A blank parent skips creating the item, so a later row of the same bucket
                    // can still create it.
                    if (!AndroidUtils.isBlank(path)) {
                        LocalAlbumFile newItem = new LocalAlbumFile(this.buildBucketUri(id), path, true, name);
                        newItem.setLastModified(ca.getLong(dateModifiedIndex));
                        newItem.childCount += 1;
                        newItem.childSize += ca.getLong(sizeIndex);

                        map.put(id, newItem);
                        list.add(newItem);
                    }
                } else {
                    LocalAlbumFile newItem = item;
                    newItem.childCount++;
                    newItem.childSize += ca.getLong(sizeIndex);
                }
            }

            // Copies the totals into the same extras the pre-Q path sets, so groupOthers and
            // callers read both paths alike.
            for (FileItem2 item : list) {
                item.putExtra("child_count", ((LocalAlbumFile) item).childCount);
                item.putExtra("child_size", ((LocalAlbumFile) item).childSize);
            }
        } finally {
            ca.close();
        }

        return groupOthers(list, check);
    }

    @Override
    @SneakyThrows
    public boolean delete3(DeleteCallback callback) {
        // Per-image items delete by MediaStore id. The Others album throws, wrapped and rethrown
        // unchecked through SneakyThrows; other directories delete each listed child quietly,
        // ignoring individual failures.
        if (albumKey != null) return deleteImage(albumKey);
        if (this.visible) {
            if (isOthersItem()) {
                throw new RemoteException2(new UnsupportedOperationException());
            }

            List<FileItem2> fs = listAll();
            if (fs != null) {
                for (FileItem2 f : fs) {
                    f.deleteQuietly();
                }
            }
        }

        return true;
    }

    @Override
    public boolean loadFromCache() {
        return true;
    }


    public long getPixelCount() {
        // The product is cached; it stays 0 when dimensions are unknown, so the next call tries
        // again.
        if (pixels <= 0) {
            int[] size = getDimensions();
            if (size != null) pixels = size[0] * size[1];
        }
        return this.pixels;
    }

    @Override
    public String getIdentifier() {
        // Prefers the delegate's identifier, then the raw file path, then the album URI.
        if (this.delegate != null) return delegate.getIdentifier();
        if (this.filePath != null) return filePath;
        return path;
    }

    public int[] getDimensions() {
        // Decodes the size from the file only when neither the constructor nor an earlier call set
        // it.
        if (dimensions == null) dimensions = ImageUtils.getImageSize(getIdentifier());
        return dimensions;
    }


    @Override
    public long getTimestamp() {
        if (delegate != null) return delegate.getTimestamp();
        return 0;
    }

    @Override
    public String toUrl() {
        return path;
    }

    protected boolean renameImage(String id, String newPath) {
        // Fails without touching anything when external storage is not mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) // media not mounted
            return false;

        String filePath = getPathById(id);
        if (AndroidUtils.isBlank(filePath)) return false;

        File f = new File(filePath);
        File newFile = new File(newPath);

        if (!f.exists()) return false;

        // The file is moved before any state changes, so a failed rename leaves fields and
        // MediaStore untouched.
        if (!f.renameTo(newFile)) return false;

        this.title = PathUtils2.getName(newPath);
        this.filePath = newPath;
        // The delegate is rebuilt for the new path only if one existed, with its modified time
        // reset to 0.
        if (this.delegate != null) this.delegate = new LocalFile(this.filePath, this.visible, 0);

        String selection = MediaStore.Images.ImageColumns._ID + "=" + id;
        ContentValues values = new ContentValues();
        // The MediaStore TITLE is stored without extension, and DATA is pointed at the new path
        // for the same row.
        values.put(MediaStore.Images.Media.TITLE, PathUtils2.stripExtension(this.title));
        values.put(MediaStore.Images.ImageColumns.DATA, newPath);

        this.getResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, selection, null);

        return true;
    }

    /**
     * Appends the bucket id to the empty base array, so "123" yields {"123"} for the single
     * placeholder; null yields an empty array.
     */
    protected String[] buildSelectionArgs(String _bucketId) {
        if (_bucketId != null) {
            String[] incomingargs = {_bucketId};
            String[] selectionArgs = EMPTY;
            String[] newSelectionArgs = new String[selectionArgs.length + incomingargs.length];
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 0, selectionArgs.length);
            System.arraycopy(incomingargs, 0, newSelectionArgs, selectionArgs.length, incomingargs.length);
            return newSelectionArgs;
        }
        return EMPTY;
    }

    @Override
    public InputStream openInputStream3(TypedMap options) {
        // Items without a backing file (buckets lacking a path, the Others album) return null
        // streams.
        return delegate != null ? delegate.openInputStream3(options) : null;
    }

    @Override
    public long getModifiedTime() {
        if (delegate != null) return delegate.getModifiedTime();
        return 0;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        // An explicit title wins; otherwise the name is derived from the identifier.
        if (this.title != null) return title;
        return PathUtils2.getName(getIdentifier());
    }

    @Override
    public OutputStream openOutputStream2(TypedMap options) {
        return delegate != null ? delegate.openOutputStream2(options) : null;
    }

    @Override
    public String getLocation() {
        return this.path;
    }
}
