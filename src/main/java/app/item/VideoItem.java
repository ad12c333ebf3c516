package app.item;

import app.util2.AndroidVersion;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import com.galnono.android.FooApp;

import app.media.MediaInfo2;
import app.media.MediaMetadataReader;
import app.media.MediaStoreFile;
import app.sort.ChildItem;
import app.sort.Countable;
import app.sort.Timed;
import app.source.LocalFile;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.FileTypes;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.TypedMap;
import file.filter.FileFilter;
import mediascan.FolderRegistry;
import mediascan.MediaFolder;

public class VideoItem extends MediaStoreFile implements ChildItem, Countable, Timed {
    private String url;
    private String name = null;
    private long size = 0;
    private long lastModified = 0;
    private LocalFile delegate = null;
    private boolean root;
    protected long dateTaken = 0;
    /**
     * Any non-positive value, including the initial -1, makes getDuration probe the file.
     */
    private long duration = -1;     // ms
    /**
     * Set through setCreatedTime; when above zero it overrides every other source in
     * getModifiedTime.
     */
    private long customLastModified = 0;
    private boolean durationUnavailable = false;  // 探测失败后不再重复探测
    /**
     * Filled either by a successful duration probe or by getResolution, and reused by
     * getResolution afterwards.
     */
    private MediaInfo2 mediaInfo;

    /**
     * Builds an item with no media id, size, time or path; for the root URL the name becomes the
     * localized plugin name instead of the one derived from the URL.
     */
    public VideoItem(String url) {
        this(url, -1L, -1L, -1L, null);
        if ("video://".equals(url)) {
            name = ResourceUtil.getString(StringResources.video_plugin_name);
        }
    }

    /**
     * Returns null for any URL that PathUtils2 does not treat as a video path, so callers must
     * check the result.
     */
    public static VideoItem create3(String url) {
        if (!PathUtils2.isVideoPath(url)) {
            return null;
        }
        return new VideoItem(url);
    }

    private List addMatchingVideos(List list, TypedMap typedMap) {
        List<MediaFolder> folders;
        try {
            folders = FolderRegistry.getInstance().copyWithFilter("videoscan://");
            String keywords = null;
            if (typedMap != null) {
                keywords = typedMap.getStringOr("keywords", null);
            }
            Iterator it = folders.iterator();
            while (it.hasNext()) {
                MediaFolder mediaFolder = (MediaFolder) it.next();
                String identifier = mediaFolder.getIdentifier();
                if (!PathUtils2.isHiddenPath(identifier)) {
                    for (FileItem2 item : (List<FileItem2>) mediaFolder.listFiltered(FileFilter.VIDEO_FILES)) {
                        boolean add = !list.contains(item);
                        if (add && !AndroidUtils.isEmpty(keywords)) {
                            add = item.getTitle2().contains(keywords);
                        }
                        if (add) {
                            list.add(item);
                        }
                    }
                }
            }
        } catch (RemoteException2 e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public String getPath2() {
        String identifier = getIdentifier();
        // A MediaStore item whose identifier is not a local path is reported by its content URI;
        // an item with a local delegate path keeps that path.
        return (!PathUtils2.isLocalPath(identifier) && this.mediaId >= 0) ? this.contentUri.toString() : identifier;
    }

    @Override
    public boolean isDirectory2() {
        return this.root;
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
    public boolean rename(String newName) throws RemoteException2 {
        // Only an item backed by a local file can be renamed; on success name and url are rebuilt
        // from the last segment of the new name, so toUrl stays in step.
        LocalFile localFile = this.delegate;
        if (localFile != null) {
            boolean rename = localFile.rename(newName);
            if (rename) {
                this.name = PathUtils2.getName(newName);
                this.url = "video://" + this.name;
            }
            return rename;
        }
        return false;
    }

    @Override
    public void setLastModified(long time) {
        LocalFile localFile = this.delegate;
        if (localFile != null) {
            localFile.setLastModified(time);
        }
        // The field is updated even without a delegate, but getModifiedTime prefers the delegate's
        // own time when one exists.
        this.lastModified = time;
    }

    @Override
    public void setTitle(String title) {
        this.name = title;
    }

    @Override
    public void setCreatedTime(long time) {
        this.customLastModified = time;
    }

    /**
     * Turns one MediaStore row into a child item; an empty title falls back to the file name taken
     * from path. setTitle runs after construction so the name is exactly the title, not what the
     * constructor derives from the URL.
     */
    @Override
    protected FileItem2 createItem(long id, String title, long size, long modified, String path) {
        if (AndroidUtils.isEmpty(title)) {
            title = PathUtils2.getName(path);
        }
        String itemUrl = "video://" + title;
        VideoItem videoItem = new VideoItem(itemUrl, id, size, modified, path);
        videoItem.setTitle(title);
        return videoItem;
    }

    @Override
    protected void bindCursor(FileItem2 fileItem, Cursor cursor) {
        // Both columns read here are listed in getProjection, so their indexes resolve against the
        // query cursor.
        long taken = cursor.getLong(cursor.getColumnIndex("datetaken"));
        // 数值过大时按 1000 逐级缩小
        while (taken > 9999999999999L) {
            // For example, 1234567890123456 becomes 1234567890123 after one division, and the loop
            // stops because that no longer exceeds 9999999999999.
            taken /= 1000;
        }
        ((VideoItem) fileItem).dateTaken = taken;
        ((VideoItem) fileItem).duration = cursor.getLong(cursor.getColumnIndex("duration"));
    }

    @Override
    protected String buildSelection(String[] names) {
        return buildNameSelection(names);
    }

    @Override
    public long getCount() {
        // The count reported is dateTaken as stored by bindCursor; items not built from a cursor
        // report 0.
        return this.dateTaken;
    }

    @Override
    protected String[] getProjection() {
        // Must keep the datetaken and duration columns, because bindCursor reads them.
        return new String[]{"_id", "_data", "_size", "_display_name", "date_modified", "datetaken", "duration"};
    }

    @Override
    public long getChildId() {
        long id = this.mediaId;
        // Without a media id, the id is a hash of identifier plus url; a null identifier
        // concatenates as the text "null", so a value is still produced.
        return id != -1 ? id : (getIdentifier() + this.url).hashCode();
    }

    @Override
    public long getDuration() {

        // Probes only while no positive duration is known; a failed probe sets
        // durationUnavailable, so later calls return the stored value without probing again.
        if (duration <= 0) {
            if (durationUnavailable) return duration;
            LogUtil.logError("videoFile", "##getduraiton start" + contentUri);
            MediaInfo2 mediaInfo = MediaMetadataReader.getInstance().probeDurationWithPlayer(this);
            if (mediaInfo != null) {
                duration = mediaInfo.duration;
                LogUtil.logError("videoFile", "##getduraiton " + duration + ", uri " + contentUri);
                // Kept so that getResolution can reuse this result instead of reading the metadata
                // again.
                this.mediaInfo = mediaInfo;
            } else {
                durationUnavailable = true;
            }
        }
        return duration;
    }

    @Override
    public long getLastModified() {
        return this.lastModified;
    }

    @Override
    public String getText() {
        return getIdentifier();
    }

    @Override
    public String getTitle() {
        return getTitle2();
    }

    @Override
    public boolean isSupported() {
        return "video://".equals(this.url);
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    @Override
    public List list(FileFilter fileFilter, TypedMap typedMap) {
        // Takes the MediaStore listing from the superclass, then adds scan-folder videos that are
        // not already in it.
        return addMatchingVideos(super.list(fileFilter, typedMap), typedMap);
    }

    @Override
    public boolean delete3(DeleteCallback deleteCallback) {
        // Deletion needs a local file: a file that is already missing counts as deleted, and a
        // directory path is refused with false.
        if (this.delegate == null) {
            return false;
        }
        File file = new File(this.delegate.getIdentifier());
        if (!file.exists()) {
            return true;
        }
        return !file.isDirectory() && this.delegate.delete3(deleteCallback);
    }

    public String getResolution() {
        if (mediaInfo == null) {
            mediaInfo = MediaMetadataReader.getInstance().readMetadata(this);
        }
        // Either dimension at zero gives "N/A"; otherwise, for example, width 1920 and height 1080
        // give "1920x1080".
        return mediaInfo.width == 0 || mediaInfo.height == 0 ? "N/A" : mediaInfo.width + "x" + mediaInfo.height;
    }

    @Override
    public boolean loadFromCache() {
        // The root always counts as loaded; other items count as loaded if the delegate loads from
        // cache or a media id is known.
        if (this.url.equals("video://")) {
            return true;
        }
        LocalFile localFile = this.delegate;
        return (localFile != null && localFile.loadFromCache()) || this.mediaId >= 0;
    }

    @Override
    public String getIdentifier() {
        // Resolved in this order: the delegate path, then the content URI when a media id exists,
        // else null.
        LocalFile localFile = this.delegate;
        if (localFile != null) {
            return localFile.getIdentifier();
        }
        if (this.mediaId >= 0) {
            return this.contentUri.toString();
        }
        return null;
    }

    @Override
    public long getTimestamp() {
        LocalFile localFile = this.delegate;
        if (localFile != null) {
            return localFile.getTimestamp();
        }
        return 0L;
    }

    @Override
    public String toUrl() {
        return this.url;
    }

    @Override
    public InputStream openInputStream3(TypedMap typedMap) {
        LocalFile localFile = this.delegate;
        // Streams come from the delegate first; a MediaStore item opens its content URI through
        // the app's content resolver, and a missing entry yields null after the trace is printed.
        if (localFile != null) {
            return localFile.openInputStream3(typedMap);
        }
        if (this.mediaId >= 0) {
            try {
                return FooApp.context.getContentResolver().openInputStream(this.contentUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public long getModifiedTime() {
        // Precedence runs from a custom time above zero, to the delegate's current last-modified,
        // to the field set at construction or by setLastModified.
        long custom = this.customLastModified;
        if (custom > 0) {
            return custom;
        }
        long modified = this.lastModified;
        LocalFile localFile = this.delegate;
        if (localFile != null) {
            modified = localFile.getLastModified();
        }
        return modified;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        return this.name;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap typedMap) {
        LocalFile localFile = this.delegate;
        if (localFile != null) {
            return localFile.openOutputStream2(typedMap);
        }
        if (this.mediaId >= 0) {
            try {
                return FooApp.context.getContentResolver().openOutputStream(this.contentUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public String getLocation() {
        return this.url;
    }

    /**
     * Derives all state from the arguments; a negative mediaId leaves contentUri at the base video
     * collection, so identity and streams then depend on the delegate alone.
     */
    private VideoItem(String url, long mediaId, long size, long modified, String path) {
        this.url = url;
        this.contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        this.sortOrder = "title";
        if (mediaId >= 0) {
            // For example, mediaId 42 gives EXTERNAL_CONTENT_URI followed by "/42", the single-row
            // URI used for streams and getPath2.
            this.contentUri = Uri.parse(this.contentUri.toString() + "/" + mediaId);
        }
        this.mediaId = mediaId;

        // Under scoped storage, a missing or non-video path gets no LocalFile delegate, so the
        // item relies on its content URI and the values passed in.
        if (AndroidVersion.isScopedStorage() && (path == null || !FileTypes.isVideoFile(path))) {
            this.size = size;
            this.lastModified = modified;
        } else if (path != null) {
            LocalFile localFile = new LocalFile(path, false, modified);
            this.delegate = localFile;
            this.size = size;
            // Only exactly zero is treated as unknown here and read from the file; any other
            // passed value is kept.
            if (size == 0) {
                this.size = localFile.getSize();
            }
            this.lastModified = modified;
            if (modified == 0) {
                this.lastModified = this.delegate.getLastModified();
            }
        }
        this.name = PathUtils2.getName(this.url);
        this.root = this.url.equals("video://");
    }
}
