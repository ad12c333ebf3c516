package app.item;

import app.util2.AndroidVersion;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galnono.android.FooApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import app.media.MediaStoreFile;
import app.sort.ChildItem;
import app.sort.Countable;
import app.source.LocalFile;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.FileTypes;
import app.util2.ImageUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.TypedMap;
import file.filter.FileFilter;
import mediascan.FolderRegistry;
import mediascan.MediaFolder;

public class PictureFile extends MediaStoreFile implements ChildItem, Countable {
    private String title = null;
    private String uriPath = null;
    private long size = 0;
    private long lastModified = 0;
    protected long pixelCount = 0;
    private int[] dimensions;
    private boolean isPicRoot;
    private LocalFile delegate = null;
    protected long dateTaken = 0;

    /**
     * Items built from a bare URI have no media id, size or path. Only the root gets a localized
     * title in place of the name taken from the URI.
     */
    public PictureFile(String uri) {
        this(uri, -1, -1, -1, null);
        if ("pic://".equals(uri)) {
            title = ResourceUtil.getString(StringResources.picture_plugin_name);
        }
    }

    public static PictureFile createPicRoot() {
        return new PictureFile("pic://");
    }

    /**
     * Null unless the path is a picture path.
     */
    public static PictureFile fromPathIfValid(String path) {
        if (!PathUtils2.isPicturePath(path)) {
            return null;
        }
        return new PictureFile(path);
    }

    /**
     * A non-negative media id appends "/id" to the external image URI. Under scoped storage, a
     * missing or non-image path leaves no delegate and keeps the given size and time. Otherwise a
     * non-null path gets a LocalFile delegate, and a size or time of 0 is filled in from it. With
     * a null path outside scoped storage, size and time stay 0.
     */
    public PictureFile(String uriString, long mediaId, long size, long modified, String path) {
        this.sortOrder = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
        this.contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        if (mediaId >= 0) {
            this.contentUri = Uri.parse(contentUri.toString() + "/" + mediaId);
        }

        this.mediaId = mediaId;
        this.uriPath = uriString;
        title = PathUtils2.getName(uriString);

        if (AndroidVersion.isScopedStorage() && (path == null || !FileTypes.isImageFile(path))) {
            this.size = size;
            this.lastModified = modified;
        } else {
            if (path != null) {
                delegate = new LocalFile(path, false, modified);
                this.size = size;
                if (size == 0) {
                    this.size = delegate.getSize();
                }

                this.lastModified = modified;
                if (modified == 0) {
                    this.lastModified = delegate.getLastModified();
                }
            }
        }

        this.isPicRoot = uriPath.equals("pic://");
    }

    @Override
    public String getPath2() {
        // Only items with a non-empty identifier and a media id report the content URI; all others
        // report the identifier itself.
        String path = getIdentifier();
        if (!PathUtils2.isEmptyPath(path) && mediaId >= 0) {
            return contentUri.toString();
        } else {
            return path;
        }
    }

    @Override
    public boolean isDirectory2() {
        return isPicRoot;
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
    public boolean rename(String newName) throws RemoteException2 {
        if (delegate != null) {
            boolean b = delegate.rename(newName);
            if (b) {
                title = PathUtils2.getName(newName);
                this.uriPath = "pic://" + title;
            }
            return b;
        }
        return false;
    }

    @Override
    public void setLastModified(long time) {
        // Without a delegate the call is ignored and lastModified keeps its value.
        if (delegate != null) {
            delegate.setLastModified(time);
            lastModified = time;
        }
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected String buildSelection(String[] fileNames) {
        return buildNameSelection(fileNames);
    }


    @Override
    protected void bindCursor(FileItem2 file, Cursor cursor) {
        // Columns are looked up by name and match the DATE_TAKEN, WIDTH and HEIGHT entries of
        // getProjection.
        int taken = cursor.getColumnIndex("datetaken");
        int width = cursor.getColumnIndex("width");
        int height = cursor.getColumnIndex("height");
        long dateTaken = cursor.getLong(taken);
        // scale values stored in finer units down to milliseconds
        while (dateTaken > 9999999999999L) {
            // For example, 1600000000000000 becomes 1600000000000 after one pass; values of 13
            // digits or fewer are left unchanged.
            dateTaken /= 1000;
        }

        ((PictureFile) file).dateTaken = dateTaken;
        int w = cursor.getInt(width);
        int h = cursor.getInt(height);
        // A non-positive size leaves dimensions null, so getDimensions later reads the size from
        // the image itself.
        if (w > 0 && h > 0) {
            ((PictureFile) file).dimensions = new int[2];
            ((PictureFile) file).dimensions[0] = w;
            ((PictureFile) file).dimensions[1] = h;
        }
    }

    @Override
    protected String[] getProjection() {
        return new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    @Override
    public List list(final FileFilter filter, TypedMap params) {
        // The inherited list must come back non-null and mutable, because matches are appended to
        // it in place.
        List list = super.list(filter, params);
        return appendKeywordMatches(list, params);
    }

    private List appendKeywordMatches(List list, TypedMap params) {
        try {
            List folders = FolderRegistry.getInstance().copyWithFilter("picscan://");
            String keyword = params != null ? params.getStringOr("keywords", null) : null;
            for (final MediaFolder folder : (List<MediaFolder>) folders) {
                if (PathUtils2.isPicturePath(folder.getIdentifier())) {
                    continue;
                }

                List entries = folder.listFiltered(FileFilter.IMAGE_FILES);
                for (final FileItem2 entry : (List<FileItem2>) entries) {
                    boolean add = !list.contains(entry);
                    if (add && !AndroidUtils.isEmpty(keyword)) {
                        add = entry.getTitle2().contains(keyword);
                    }

                    if (add) {
                        list.add(entry);
                    }
                }
            }
        } catch (RemoteException2 e) {
            e.printStackTrace();
        }

        return list;
    }

    @Override
    protected FileItem2 createItem(long mediaId, String displayName, long size, long lastModified, String file) {
        if (AndroidUtils.isEmpty(displayName)) {
            displayName = PathUtils2.getName(file);
        }

        String uri = "pic://" + displayName;
        PictureFile pictureFile = new PictureFile(uri, mediaId, size, lastModified, file);
        pictureFile.setTitle(displayName);
        return pictureFile;
    }

    @Override
    public long getCount() {
        // The count is the date taken, in milliseconds once bindCursor has scaled it, and 0 for
        // items never bound to a cursor row.
        return dateTaken;
    }

    @Override
    public boolean delete3(DeleteCallback listener) {
        // A file that is already gone counts as deleted, and a directory is refused. Without a
        // delegate nothing is deleted.
        if (delegate != null) {
            File file = new File(delegate.getIdentifier());
            if (!file.exists()) {
                return true;
            } else if (file.isDirectory()) {
                return false;
            }

            return delegate.delete3(listener);
        } else if (AndroidVersion.isScopedStorage()) {
            return false;
        }

        return false;
    }

    @Override
    public boolean loadFromCache() {
        // The root always succeeds. Other items succeed when the delegate reloads or, failing
        // that, when a media id is present.
        if (!uriPath.equals("pic://")) {
            if (delegate == null || !delegate.loadFromCache()) {
                if (mediaId < 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String getLocation() {
        return uriPath;
    }

    public long getPixelCount() {
        // Computed from the dimensions and cached. It stays 0 while they cannot be found, so each
        // call tries again.
        if (pixelCount <= 0) {
            int[] ds = getDimensions();
            if (ds != null) {
                pixelCount = ds[0] * ds[1];
            }
        }

        return pixelCount;
    }

    @Override
    public String getIdentifier() {
        if (delegate != null) {
            return delegate.getIdentifier();
        }

        if (mediaId >= 0) {
            return contentUri.toString();
        }

        return getLocation();
    }

    public int[] getDimensions() {
        // The image is read only while no size is known, and a null result is retried on the next
        // call.
        if (dimensions == null) {
            dimensions = ImageUtils.getImageSize(getIdentifier());
        }
        return dimensions;
    }

    @Override
    public long getTimestamp() {
        if (delegate != null) {
            return delegate.getTimestamp();
        } else {
            return 0;
        }
    }

    @Override
    public String toUrl() {
        return uriPath;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public InputStream openInputStream3(TypedMap params) {
        // Falls back to the content resolver for the media URI. A FileNotFoundException is printed
        // and null is returned, as for items with neither a delegate nor a media id.
        if (delegate != null) {
            return delegate.openInputStream3(params);
        } else if (mediaId >= 0) {
            try {
                return FooApp.context.getContentResolver().openInputStream(contentUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public long getModifiedTime() {
        if (delegate != null) {
            return delegate.getModifiedTime();
        } else {
            return 0;
        }
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        return title;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap params) {
        if (delegate != null) {
            return delegate.openOutputStream2(params);
        } else if (mediaId >= 0) {
            try {
                return FooApp.context.getContentResolver().openOutputStream(contentUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public long getChildId() {
        // Without a media id, the identifier and URI string are hashed, so the id is an int
        // widened to long and two items can share it.
        if (mediaId != -1) {
            return mediaId;
        }
        return (getIdentifier() + this.uriPath).hashCode();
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
        return "pic://".equals(uriPath);
    }
}
