package app.item;

import app.util2.AndroidVersion;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import app.media.MediaStoreFile;
import mediascan.FolderRegistry;
import mediascan.MediaFolder;
import app.sort.ChildItem;
import app.sort.Timed;
import app.source.LocalFile;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.FileTypes;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.TypedMap;
import file.filter.FileFilter;

public class MusicFile extends MediaStoreFile implements ChildItem, Timed {
    private String displayName = null;
    public String songTitle, album, artist;
    private String url;
    private LocalFile localFile = null;
    private long songLength = 0, duration = -1, modified = 0;
    private boolean isRoot;

    public MusicFile(String url) {
        this(url, -1L, -1L, -1L, null);
        if ("music://".equals(url)) {
            displayName = ResourceUtil.getString(StringResources.music_plugin_name);
        }

    }

    public MusicFile(String url, long id, long size, long timestamp, String path) {
        this.url = url;
        this.contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A non-negative id addresses one row: id 42 appends "/42" to the collection URI.
        if (id >= 0)
            this.contentUri = Uri.parse(contentUri.toString() + "/" + id);
        this.mediaId = id;

        this.sortOrder = MediaStore.Audio.Media.TITLE_KEY;

        // On Android Q or later, with no path or a non-audio path, no LocalFile is made and size
        // and time come straight from the arguments. The root on Q therefore holds size -1 and
        // time -1. Otherwise a path creates a LocalFile, and a size or time of 0 is read from the
        // file instead.
        if (AndroidVersion.isQOrLater() && (path == null || !FileTypes.isAudioFile(path))) {
            this.songLength = size;
            this.modified = timestamp;
        } else if (path != null) {
            localFile = new LocalFile(path, false, timestamp);
            this.songLength = size;
            if (size == 0)
                songLength = localFile.getSize();
            this.modified = timestamp;
            if (timestamp == 0)
                modified = localFile.getLastModified();
        }

        displayName = PathUtils2.getName(this.url);

        isRoot = this.url.equals("music://");
    }

    public static MusicFile fromPath(String path) {
        if (!PathUtils2.isMusicPath(path))
            return null;

        return new MusicFile(path);
    }

    private List appendScannedSongs(List list) {

        // Takes the registered folders under the music scan scheme. Hidden folders are skipped and
        // only audio files are kept.
        List<MediaFolder> scanList = FolderRegistry.getInstance().copyWithFilter("musicscan://");
        try {
            for (MediaFolder item : scanList) {
                if (PathUtils2.isHiddenPath(item.getIdentifier()))
                    continue;

                List items = item.listFiltered(FileFilter.AUDIO_FILES);
                for (FileItem2 i : (List<FileItem2>) items) {
                    // contains relies on the items' equals, so files already returned by the
                    // MediaStore query are not added twice.
                    if (!list.contains(i))
                        list.add(i);
                }
            }
        } catch (RemoteException2 e) {
            // A failure in any folder stops the scan. The list gathered so far is still returned.
            e.printStackTrace();
        }

        return list;
    }

    @Override
    public String getPath2() {
        return getIdentifier();
    }

    @Override
    public boolean isDirectory2() {
        return isRoot;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getSize() {
        return songLength;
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
    public boolean rename(String target) throws RemoteException2 {
        if (localFile != null) {
            boolean ret = localFile.rename(target);
            if (ret) {
                displayName = PathUtils2.getName(target);
                url = "music://" + displayName;
            }
            return ret;
        }
        return false;
    }

    @Override
    public void setLastModified(long newLastModified) {
        if (localFile != null) {
            localFile.setLastModified(newLastModified);
            // The cached time changes only when a LocalFile exists.
            modified = newLastModified;
        }
    }

    @Override
    public void setTitle(String title) {
        this.displayName = title;
    }

    @Override
    protected FileItem2 createItem(long id, String displayName, long size, long modified, String path) {
        // An empty MediaStore display name is replaced by the last name of the file path before
        // the item URL is built.
        if (AndroidUtils.isEmpty(displayName))
            displayName = PathUtils2.getName(path);

        String url = "music://" + displayName;

        MusicFile file = new MusicFile(url, id, size, modified, path);
        // Keeps the MediaStore name as the title, which can differ from the name the constructor
        // takes from the URL.
        file.setTitle(displayName);

        return file;
    }

    @Override
    protected void bindCursor(FileItem2 item, Cursor cursor) {
        MusicFile file = (MusicFile) item;
        // Columns are looked up by name. They must be in getProjection, or getColumnIndex returns
        // -1.
        file.duration = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DURATION));
        file.songTitle = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
        file.album = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.ALBUM));
        file.artist = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.ARTIST));
    }

    @Override
    protected String buildNameSelection(String[] pattern) {
        // Each pattern adds four LIKE tests joined by "or", all inside one pair of parentheses.
        // Two patterns give eight placeholders. A null or empty pattern gives "", meaning no
        // condition.
        if (pattern != null && pattern.length > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            for (int i = 0; i < pattern.length; i++) {
                if (i > 0)
                    builder.append(" or ");
                builder.append(MediaStore.MediaColumns.DISPLAY_NAME).append(" like ? or ")
                        .append(MediaStore.MediaColumns.TITLE).append(" like ? or ")
                        .append(MediaStore.Audio.AudioColumns.ALBUM).append(" like ? or ")
                        .append(MediaStore.Audio.AudioColumns.ARTIST).append(" like ?");
            }
            builder.append(")");
            return builder.toString();
        }
        return "";
    }

    @Override
    protected String[] buildNameArgs(String[] pattern) {
        // The argument order must match the clause order above: name, title, album, artist. Each
        // pattern wrapped in %, so "rock" yields "%rock%" four times. pattern must not be null
        // here.
        String[] args = new String[pattern.length * 4];
        for (int i = 0; i < pattern.length; i++) {
            args[i * 4] = "%" + pattern[i] + "%";
            args[i * 4 + 1] = "%" + pattern[i] + "%";
            args[i * 4 + 2] = "%" + pattern[i] + "%";
            args[i * 4 + 3] = "%" + pattern[i] + "%";
        }
        return args;
    }

    @Override
    protected String buildSelection(String[] pattern) {
        return buildNameSelection(pattern);
    }

    @Override
    protected String[] getProjection() {
        // bindCursor reads DURATION, TITLE, ALBUM and ARTIST from this set, so removing any of
        // them breaks it.
        return new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DURATION,
                MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.ALBUM,
                MediaStore.MediaColumns.ARTIST
        };
    }

    @Override
    public long getChildId() {
        // The root has mediaId -1, so its id falls back to the hash of identifier plus URL.
        return this.mediaId != -1 ? this.mediaId : (this.getIdentifier() + url).hashCode();
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getLastModified() {
        // Unlike getModifiedTime, this reads the LocalFile directly and gives 0 without one.
        return localFile != null ? localFile.getLastModified() : 0;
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
        // Only the root reports itself as supported.
        return "music://".equals(url);
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    @Override
    public List list(FileFilter filter, TypedMap task) {
        return appendScannedSongs(super.list(filter, task));
    }

    @Override
    public boolean delete3(DeleteCallback callback) {
        // A file already gone counts as deleted. A directory, or an item without a LocalFile,
        // gives false.
        if (localFile != null) {
            File file = new File(localFile.getIdentifier());
            if (!file.exists())
                return true;
            else if (!file.isDirectory())
                return localFile.delete3(callback);
        }
        return false;
    }

    @Override
    public boolean loadFromCache() {
        // The root always succeeds. A track succeeds only if its LocalFile exists and loads from
        // cache.
        if (!url.equals("music://")) {
            if (localFile == null || !localFile.loadFromCache())
                return false;
        }

        return true;
    }

    @Override
    public String getIdentifier() {
        return localFile != null ? localFile.getIdentifier() : url;
    }

    @Override
    public long getTimestamp() {
        return localFile != null ? localFile.getTimestamp() : 0;
    }

    @Override
    public String toUrl() {
        return url;
    }

    @Override
    public InputStream openInputStream3(TypedMap task) {
        return localFile != null ? localFile.openInputStream3(task) : null;
    }

    @Override
    public long getModifiedTime() {
        return modified;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        return displayName;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap task) {
        return localFile != null ? localFile.openOutputStream2(task) : null;
    }

    @Override
    public String getLocation() {
        return this.url;
    }

}
