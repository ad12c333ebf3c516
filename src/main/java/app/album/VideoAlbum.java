/*
 * Presents the device's videos from the MediaStore as albums: each bucket of videos becomes a
 * folder-like VideoAlbum, and each video row becomes a file-like VideoAlbum. queryBuckets reads
 * every video row once and groups the rows by bucket id into folder items that carry a child
 * count, a total size and the longest duration. mergeWithOthers then adds registry folders and,
 * when a top list is configured, folds the buckets that are not in it into one synthetic others
 * album. listFiles turns a bucket id, or the special fv_top and fv_others keys, into the matching
 * entries. Streams, identifier and last-modified time go to a LocalFile delegate when a file path
 * is known, while rename and delete act on the file on disk and need external storage to be
 * mounted.
 */
package app.album;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.config.VideoTopConfig;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.util2.StringResources;
import app.util2.ResourceUtil;
import app.util2.PathUtils2;
import app.util2.TypedMap;
import app.util2.AndroidUtils;

import app.item.FileItem2;
import app.item.DeleteCallback;
import app.item.RemoteException2;
import app.item.VideoItem;

import app.sort.Timed;
import file.filter.FileFilter;
import mediascan.MediaFolder;
import mediascan.FolderRegistry;

import com.galnono.android.FooApp;
import com.galnono.android.task.BaseTask;

import app.source.LocalFile;

public class VideoAlbum extends AlbumItem implements Timed {
   /**
    * Columns read by listFiles for each video row, looked up later by column name through
    * getColumnIndexOrThrow.
    */
   static final String[] PROJECTION = new String[]{
           MediaStore.Video.Media._ID,
           MediaStore.Video.Media.TITLE,
           MediaStore.Video.Media.DATA,
           MediaStore.Video.Media.SIZE,
           MediaStore.Video.Media.DATE_MODIFIED,
           MediaStore.Video.Media.MIME_TYPE,
           MediaStore.Video.Media.DURATION,
           MediaStore.Video.Media.WIDTH,
           MediaStore.Video.Media.HEIGHT
   };
   /**
    * Set as a side effect of isVideoFile, so it holds the last path that method checked.
    */
   protected File file;
   protected ContentResolver resolver = null;
   /**
    * Holds the MediaStore row id of a video item; rename and delete use it in an "_id=" clause,
    * and it is null for bucket items.
    */
   private String uri = null;
   private int sortIndex = -1;
   private String displayName = null;
   /**
    * For video rows this is date_modified multiplied by 1000 in listFiles; for the others album it
    * caches the newest child time.
    */
   private long lastModified = 0;
   private long modifiedHint = 0;
   /**
    * Despite the name, the second constructor stores the file size here and getSize returns it.
    */
   private long dateAdded = 0;
   /**
    * Also serves as the directory flag: bucket items are built with true, and video rows from
    * listFiles with false.
    */
   private boolean editable = true;
   public long duration = -1;
   public long width = 0;
   public long height = 0;
   /**
    * LocalFile over the file or folder path, created only when a path is given; many getters
    * prefer it over the cached fields.
    */
   private FileItem2 delegate = null;
   /**
    * Per-bucket accumulators filled while queryBuckets scans rows, then copied into the
    * child_count and child_size extras.
    */
   private int count = 0;
   private long totalSize = 0;

   /**
    * Builds a folder item: path is the album URI, filePath the folder on disk; the resolver is
    * fetched from the application context up front.
    */
   public VideoAlbum(String bucket_uri, String path, boolean editable, String displayName) {
       this.resolver = FooApp.context.getContentResolver();
       this.path = bucket_uri;
       this.filePath = path;
       if (path != null) {
           this.delegate = new LocalFile(path, editable, 0L);
       }

       this.editable = editable;
       this.displayName = displayName;
   }

   /**
    * Builds a video item from one MediaStore row: the first argument is kept as uri (the row id
    * passed by listFiles), the second as path, and size goes into dateAdded. The resolver is not
    * set here, so later calls reach it through getResolver.
    */
   public VideoAlbum(String bucket_uri, String bucket_id, String filePath, String displayName, boolean editable, long size, long modifiedHint, long duration, long width, long height) {
       this.uri = bucket_uri;
       this.path = bucket_id;
       this.filePath = filePath;
       this.displayName = displayName;
       this.lastModified = modifiedHint;
       this.duration = duration;
       this.width = width;
       this.height = height;
       this.dateAdded = size;
       this.editable = editable;
       if (filePath != null) {
           this.delegate = new LocalFile(filePath, editable, 0L);
       }

   }

   /**
    * Builds an album from a bucket path alone, with no delegate; its display name is the last
    * segment of that path.
    */
   public VideoAlbum(String bucket_id) {
       this.resolver = FooApp.context.getContentResolver();
       this.path = bucket_id;
       this.displayName = PathUtils2.getName(bucket_id);
   }

   /**
    * Returns null for any path that PathUtils2 does not treat as a video bucket path.
    */
   public static VideoAlbum fromPath(String path) {
       return !PathUtils2.isVideoBucketPath(path) ? null : new VideoAlbum(path);
   }

   /**
    * Returns false while external storage is unmounted. Otherwise it returns true when the item
    * cannot load from cache, and the result of deleteQuietly when it can.
    */
   private boolean isPathAccessible(String fn) {
       if (!"mounted".equals(Environment.getExternalStorageState())) {
           return false;
       } else {
           FileItem2 item = FileItem2.create(fn);
           if (!item.loadFromCache()) {
               return true;
           } else {
               return item.deleteQuietly();
           }
       }
   }

   // Buckets not in the top list are grouped into a single "others" album when a top list is set.
   private List mergeWithOthers(List buckets, boolean supportTop) {
       List others = FolderRegistry.getInstance().copyWithFilter("videoscan://");
       Iterator iterator = others.iterator();

       while(iterator.hasNext()) {
           MediaFolder f = (MediaFolder)iterator.next();
           if (!buckets.contains(f) && !f.getIdentifier().equals("pic://")) {
               MediaFolder.FolderStats stats = f.getStats(FileFilter.VIDEO_FILES);
               if (stats != null) {
                   f.putExtra("child_count", stats.count);
                   f.putExtra("child_size", stats.size);
               }

               buckets.add(f);
           }
       }

       // Example: buckets A, B, C with top list {B} give others [B] and regularOthers [A, C], so
       // the result is [B, Others(A, C)]. With top list {X}, none match, the result would be just
       // [Others], and the size check below returns the unsplit buckets instead.
       if (supportTop) {
           List<FileItem2> regularTopList = VideoTopConfig.getInstance().getItems();
           if (regularTopList != null && regularTopList.size() > 0) {
               others = new ArrayList();
               List<FileItem2> regularOthers = new ArrayList();
               boolean isInRegularTopList = false;
               iterator = buckets.iterator();

               while(iterator.hasNext()) {
                   FileItem2 item = (FileItem2)iterator.next();
                   // Reset for each bucket; a bucket counts as pinned when it equals any top-list
                   // entry.
                   isInRegularTopList = false;
                   Iterator topIterator = regularTopList.iterator();

                   while(topIterator.hasNext()) {
                       FileItem2 tTop = (FileItem2)topIterator.next();
                       if (tTop.equals(item)) {
                           isInRegularTopList = true;
                       }
                   }

                   if (isInRegularTopList) {
                       others.add(item);
                   } else {
                       regularOthers.add(item);
                   }
               }

               if (regularOthers.size() > 0) {
                   // The synthetic album is editable, so it behaves as a directory, and its URI
                   // ends in fv_others, which makes isOthersItem true for it.
                   VideoAlbum othersItem = new VideoAlbum(albumUri("fv_others"), (String)null, true, ResourceUtil.getString(StringResources.setting_other));
                   othersItem.children = regularOthers;
                   // With no delegate and no stored time, this call scans the children and caches
                   // the newest last-modified value.
                   othersItem.getLastModified();

                   // The sums unbox the child_count and child_size extras; if any child lacks them
                   // the exception is printed and the album gets no count or size extras.
                   try {
                       int count = 0;
                       long size = 0L;

                       FileItem2 other;
                       for(Iterator otherIterator = regularOthers.iterator(); otherIterator.hasNext(); size += (Long)other.getExtra("child_size")) {
                           other = (FileItem2)otherIterator.next();
                           count += ((Integer)other.getExtra("child_count")).intValue();
                       }

                       othersItem.putExtra("child_count", count);
                       othersItem.putExtra("child_size", size);
                   } catch (Exception e) {
                       e.printStackTrace();
                   }

                   others.add(othersItem);
               }

               // A single entry can only be the others album with nothing pinned, so in that case
               // the flat bucket list is kept.
               if (others.size() > 1) {
                   return others;
               }
           }
       }

       return buckets;
   }

   private String toLocalPath(String uri) {
       return PathUtils2.getRelativePath(uri);
   }

   private static String bucketUri(long bucketId) {
       return String.format("album://video/buckets/%s", bucketId);
   }

   /**
    * Produces the same URI form as bucketUri but takes a string key, which is used for the fv_top
    * and fv_others keys.
    */
   private static String albumUri(String bucketId) {
       return String.format("album://video/buckets/%s", bucketId);
   }

   /**
    * Fetches the resolver lazily because the row-based constructor leaves it null.
    */
   private ContentResolver getResolver() {
       if (this.resolver == null) {
           this.resolver = FooApp.context.getContentResolver();
       }

       return this.resolver;
   }

   public static String topAlbumUri() {
       return albumUri("fv_top");
   }

   public static boolean isTopAlbum(String uri) {
       if (!PathUtils2.isVideoBucketPath(uri)) {
           return false;
       } else {
           String topUri = uri.substring("album://video/buckets/".length());
           return !TextUtils.isEmpty(topUri) && topUri.equals("fv_top");
       }
   }

   @Override
   public String getPath2() {
       // Folders report their album path, while files report their identifier, which is the
       // delegate's identifier or the file path.
       return !this.isDirectory2() ? this.getIdentifier() : this.path;
   }

   @Override
   public boolean isDirectory2() {
       return this.editable;
   }

   @Override
   public boolean isFlagged() {
       return false;
   }

   @Override
   public long getSize() {
       // Returns the size captured by the row constructor, not a date.
       return this.dateAdded;
   }


   /**
    * Returns false; this class keeps no directory state of its own to load, and entries come from
    * the query methods.
    */
   @Override
   public boolean loadDir() {
       return false;
   }

   @Override
   public boolean reload() {
       return false;
   }

   @Override
   public boolean rename(String newName0) throws RemoteException2 {
       if (this.uri == null) {
           throw new RemoteException2(new UnsupportedOperationException());
       } else {
           return this.renameFile(this.uri, newName0);
       }
   }

   @Override
   public void setSize(long size) {
       // Goes to the superclass only; getSize reads dateAdded, so a value set here is not what
       // getSize returns.
       super.setSize(size);
   }

   @Override
   public void setLastModified(long lastModified) {
       this.lastModified = lastModified;
   }

   @Override
   public void setTitle(String title) {
       this.displayName = title;
   }

   @Override
   protected List listBuckets(FileFilter filter) {
       return this.queryBuckets(filter, false);
   }

   @Override
   protected List listFiles(FileFilter filter, String uri, int start, int max, String sort) {
       // fv_top returns the bucket list with top support on, so pinned buckets plus the others
       // album when the split applies.
       if (uri != null && uri.equals("fv_top")) {
           return this.queryBuckets(filter, true);
       } else {
           if (uri != null && uri.equals("fv_others")) {
               // The others album built in mergeWithOthers already holds its children, so those
               // are returned without a new query.
               if (this.children != null) {
                   return this.children;
               }

               // On any other instance, re-runs the bucket query and takes the children of the
               // others album it produces, or returns an empty list when there is none.
               List<FileItem2> buckets = this.queryBuckets(filter, true);
               Iterator bucketIterator = buckets.iterator();

               while(bucketIterator.hasNext()) {
                   FileItem2 bucket = (FileItem2)bucketIterator.next();
                   if (bucket instanceof VideoAlbum && ((VideoAlbum)bucket).isOthersItem()) {
                       return ((VideoAlbum)bucket).children;
                   }
               }

               return new LinkedList();
           }

           // Any other uri is taken as a numeric bucket id and matched against the bucket_id
           // column, with no sort order given.
           Cursor cursor = this.getResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, "bucket_id=" + uri, (String[])null, (String)null);
           LinkedList list = new LinkedList();
           if (cursor == null) {
               return list;
           } else {
               int position = 0;

               try {
                   while(cursor.moveToNext()) {
                       // The position counts raw rows from 1, including rows later dropped.
                       // Example: start 1 and max 4 adds rows 1 to 3 and returns when row 4 is
                       // reached; max -1 means no limit.
                       ++position;
                       if (position >= start) {
                           if (max != -1 && position == max) {
                               return list;
                           }

                           String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                           String bucketUri = String.format("album://video/buckets/%s/%s", uri, id);
                           String filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                           String displayName = PathUtils2.getName(filePath);
                           long size = cursor.getLong(cursor.getColumnIndexOrThrow("_size"));
                           long lastModified = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
                           long duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
                           long width = cursor.getLong(cursor.getColumnIndexOrThrow("width"));
                           long height = cursor.getLong(cursor.getColumnIndexOrThrow("height"));
                           // Rows whose file is missing on disk or is a directory are skipped
                           // silently, as are rows the filter rejects.
                           if (!TextUtils.isEmpty(filePath) && this.isVideoFile(filePath)) {
                               VideoAlbum video = new VideoAlbum(id, bucketUri, filePath, displayName, false, size, lastModified * 1000L, duration, width, height);
                               if (filter != null && !filter.accept(video)) {
                                   continue;
                               }

                               list.add(video);
                           }
                       }
                   }
               } finally {
                   // Closed in finally so the early return at max and any column lookup failure
                   // still release the cursor.
                   cursor.close();
               }

               return list;
           }
       }
   }

   @Override
   public boolean isOthersItem() {
       // Same suffix test as isTopAlbum, applied to this item's own path and compared against
       // fv_others.
       if (!PathUtils2.isVideoBucketPath(this.path)) {
           return false;
       } else {
           String topUri = this.path.substring("album://video/buckets/".length());
           return !TextUtils.isEmpty(topUri) && topUri.equals("fv_others");
       }
   }

   /**
    * Only checks that the path exists and is not a directory; the MIME type is not examined.
    */
   protected boolean isVideoFile(String path) {
       try {
           this.file = new File(path);
           if (this.file.isDirectory()) {
               return false;
           } else {
               return this.file.exists();
           }
       } catch (Exception e) {
           return false;
       }
   }

   /**
    * Works on this item's filePath and ignores the uri argument. It returns true once the delete
    * has been handed to the video item, without checking that item's result.
    */
   protected boolean deleteFile(String uri) {
       if (!"mounted".equals(Environment.getExternalStorageState())) {
           return false;
       } else {
           String path = this.filePath;
           if (AndroidUtils.isBlank(path)) {
               return false;
           } else if (this.isPathAccessible(path)) {
               VideoItem.create3("video://").deleteFile(path);
               return true;
           } else {
               return false;
           }
       }
   }

   @Override
   public long getDuration() {
       return this.duration;
   }

   @Override
   public long getLastModified() {
       // The delegate takes precedence, so for items with a file path the stored lastModified is
       // never consulted.
       if (this.delegate != null) {
           return this.delegate.getLastModified();
       } else if (this.lastModified != 0) {
           return this.lastModified;
       } else if (this.isOthersItem() && this.children != null) {
           Iterator childIterator = this.children.iterator();

           while(childIterator.hasNext()) {
               FileItem2 child = (FileItem2)childIterator.next();
               long childLastModify = child.getLastModified();
               if (child.getLastModified() > this.lastModified) {
                   this.lastModified = childLastModify;
               }
           }
       }

       return this.lastModified;
   }

   @Override
   public boolean isPinned() {
       // The others album always counts as pinned; every other item is pinned only if it equals an
       // entry in the configured top list.
       if (this.isOthersItem()) {
           return true;
       } else {
           List<FileItem2> regularTopList = VideoTopConfig.getInstance().getItems();
           Iterator topIterator = regularTopList.iterator();

           while(topIterator.hasNext()) {
               FileItem2 temp = (FileItem2)topIterator.next();
               if (temp.equals(this)) {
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

   protected List queryBuckets(FileFilter filter, boolean supportTop) {
       // Reads one row per video across all buckets; this uses the resolver field directly, not
       // getResolver.
       Cursor cur = MediaStore.Video.query(this.resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"bucket_id", "bucket_display_name", "_data", "date_modified", "duration", "_size"});
       List buckets = new LinkedList();
       if (cur == null) {
           return buckets;
       } else {
           try {
               BaseTask taskView = BaseTask.getCurrentTask();
               int columnBucketId = cur.getColumnIndex("bucket_id");
               int columnBucketName = cur.getColumnIndex("bucket_display_name");
               int columnData = cur.getColumnIndex("_data");
               int columnSize = cur.getColumnIndex("_size");
               int columnLastModify = cur.getColumnIndex("date_modified");
               int columnDuration = cur.getColumnIndex("duration");
               // Maps each bucket id to its VideoAlbum, so each bucket produces one item however
               // many rows it has.
               HashMap map = new HashMap();

               // Stops early when the current task is being cancelled.
               while(cur.moveToNext() && (taskView == null || !taskView.isStopping() && !taskView.isTaskFinish())) {
                   long bucketId = cur.getLong(columnBucketId);
                   long durationHint = cur.getLong(columnDuration);
                   VideoAlbum item;
                   // If a bucket's first row fails the path or file check, nothing is stored for
                   // that bucket, so its next row is tried again as the first.
                   if (!map.containsKey(bucketId)) {
                       String bucketName = cur.getString(columnBucketName);
                       String filePath = cur.getString(columnData);
                       String parentPath = PathUtils2.getParentPath(filePath);
                       if (!AndroidUtils.isBlank(parentPath) && this.isVideoFile(filePath)) {
                           item = new VideoAlbum(bucketUri(bucketId), parentPath, true, bucketName);
                           // Stores the raw date_modified value with no scaling; because the item
                           // gets a LocalFile delegate, getLastModified reports the delegate's
                           // time instead.
                           item.setLastModified(cur.getLong(columnLastModify));
                           item.setDuration(durationHint);
                           ++item.count;
                           item.totalSize += cur.getLong(columnSize);
                           map.put(bucketId, item);
                           buckets.add(item);
                       }
                   } else {
                       item = (VideoAlbum)map.get(bucketId);
                       ++item.count;
                       item.totalSize += cur.getLong(columnSize);
                       // Keeps the longest duration seen among the bucket's videos, for example
                       // 90000 over an earlier 30000.
                       if (durationHint > item.getDuration()) {
                           item.setDuration(durationHint);
                       }
                   }
               }

               Iterator bucketIterator = buckets.iterator();

               while(bucketIterator.hasNext()) {
                   FileItem2 b = (FileItem2)bucketIterator.next();
                   // Copies the accumulators into extras, because mergeWithOthers and the others
                   // album read counts and sizes from extras.
                   b.putExtra("child_count", ((VideoAlbum)b).count);
                   b.putExtra("child_size", ((VideoAlbum)b).totalSize);
               }

               return this.mergeWithOthers(buckets, supportTop);
           } finally {
               cur.close();
           }
       }
   }

   @Override
   public boolean delete3(DeleteCallback deleteCallback) {
       // Items without a MediaStore row id, which includes all buckets, report false without
       // attempting a delete.
       return this.uri != null ? this.deleteFile(this.uri) : false;
   }

   public String getResolution() {
       // Example: width 1920 and height 1080 give "1920x1080"; if either is 0 the result is "N/A".
       return this.width != 0L && this.height != 0L ? this.width + "x" + this.height : "N/A";
   }

   @Override
   public boolean loadFromCache() {
       return true;
   }

   @Override
   public String getIdentifier() {
       // Prefers the delegate's identifier, then the file path, then the album path.
       if (this.delegate != null) {
           return this.delegate.getIdentifier();
       } else {
           return this.filePath != null ? this.filePath : this.path;
       }
   }

   @Override
   public long getTimestamp() {
       // Items without a delegate, such as albums built from a bucket path alone, report 0.
       return this.delegate != null ? this.delegate.getLastModified() : 0L;
   }

   /**
    * newName is used as the full target path, not just a file name, and becomes the new filePath.
    */
   protected boolean renameFile(String uri, String newName) {
       if (!"mounted".equals(Environment.getExternalStorageState())) {
           return false;
       } else {
           String path = this.filePath;
           if (AndroidUtils.isBlank(path)) {
               return false;
           } else {
               File f = new File(path);
               File newFile = new File(newName);
               if (!f.exists()) {
                   return false;
               } else if (!f.renameTo(newFile)) {
                   return false;
               } else {
                   this.displayName = PathUtils2.getName(newName);
                   this.filePath = newName;
                   // Rebuilds the delegate only if there was one, so it points at the renamed
                   // file.
                   if (this.delegate != null) {
                       this.delegate = new LocalFile(this.filePath, this.editable, 0L);
                   }

                   // Updates the MediaStore row to match the disk: the title without its extension
                   // and the new data path. The row count the update returns is not checked.
                   String where = "_id=" + uri;
                   ContentValues values = new ContentValues();
                   values.put("title", PathUtils2.getNameWithoutExt(this.displayName));
                   values.put("_data", newName);
                   this.getResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, where, (String[])null);
                   return true;
               }
           }
       }
   }

   public void setDuration(long dur) {
       this.duration = dur;
   }

   @Override
   public String toUrl() {
       return this.path;
   }

   /**
    * Items without a delegate have no file to open, so null is returned.
    */
   @Override
   public InputStream openInputStream3(TypedMap extraInfo) {
       return this.delegate != null ? this.delegate.openInputStream3(extraInfo) : null;
   }

   @Override
   public long getModifiedTime() {
       // Falls back to getLastModified whenever the hint is zero or negative.
       return this.modifiedHint > 0L ? this.modifiedHint : this.getLastModified();
   }

   @Override
   public String getExtraData() {
       return null;
   }

   @Override
   public String getTitle2() {
       // When no display name is set, the title is taken from the last segment of the identifier.
       return this.displayName != null ? this.displayName : PathUtils2.getName(this.getIdentifier());
   }

   @Override
   public OutputStream openOutputStream2(TypedMap extraInfo) {
       // Like openInputStream3, this returns null when there is no delegate.
       return this.delegate != null ? this.delegate.openOutputStream2(extraInfo) : null;
   }

   @Override
   public String getLocation() {
       // Returns the album path, the same value as toUrl.
       return this.path;
   }
}
