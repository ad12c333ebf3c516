package app.item;

import android.database.DatabaseUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import app.media.MediaStoreFile;
import app.sort.ChildItem;
import app.util2.PathUtils2;
import app.util2.TypedMap;

public class ApkEntry extends MediaStoreFile implements ChildItem {

    /**
     * Set only when a file path is given. It is the file that I/O, rename and delete act on.
     */
    private FileItem2 wrapped = null;
    private String apkUri = null;

    /**
     * Holds the display title that getTitle2 returns. It starts as the URI's last name and
     * setTitle can overwrite it.
     */
    private String apkPath = null;
    private String selection = null;

    private long size = 0;
    private long lastModified = 0;
    private boolean root;


    public ApkEntry(String uri) {
        this(uri, null);
    }

    public ApkEntry(String uri, String path) {
        // Queries go to the external volume's files collection, where APKs are indexed along with
        // other file types.
        contentUri = MediaStore.Files.getContentUri("external");
        apkUri = uri;
        if (path != null) {
            wrapped = FileItem2.create(path);
            size = wrapped.getSize();
            lastModified = wrapped.getLastModified();
        }
        apkPath = PathUtils2.getName(apkUri);
        root = apkUri.equals("apk://");
    }

    /**
     * Returns null for non-local paths. A local path becomes the URI itself with no wrapped file,
     * so its size and time stay 0.
     */
    public static ApkEntry fromPath(String path) {
        if (!PathUtils2.isLocalPath(path)) {
            return null;
        }
        return new ApkEntry(path);
    }

    @Override
    public String getPath2() {
        return null;
    }

    @Override
    public boolean isDirectory2() {
        return root;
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
        if (wrapped != null) {
            boolean b = wrapped.rename(newName);
            if (b) {
                // After a successful rename, the URI is rebuilt from the new name so that toUrl
                // and getLocation follow it. On failure, the old title and URI are kept.
                apkPath = PathUtils2.getName(newName);
                apkUri = "apk://" + apkPath;
            }
            return b;
        }
        return false;
    }

    @Override
    public void setLastModified(long l) {
        if (wrapped != null) {
            wrapped.setLastModified(l);
            lastModified = l;
        }
    }

    @Override
    public void setTitle(String name) {
        apkPath = name;
    }

    @Override
    protected FileItem2 createItem(long id, String title, long size, long modified, String path) {
        String uri = "apk://" + PathUtils2.getName(path);
        return new ApkEntry(uri, path);
    }

    @Override
    protected String buildSelection(String[] parts) {
        if (selection != null)
            return selection;

        // The filter is built once and cached, and parts is ignored. "%" is the LIKE wildcard, and
        // sqlEscapeString quotes each pattern.
        return selection = "_data like " + DatabaseUtils.sqlEscapeString("%.apk") + " or _data like "
                + DatabaseUtils.sqlEscapeString("%.apks");
    }

    @Override
    public long getChildId() {
        return mediaId != -1 ? mediaId : (getIdentifier() + apkUri).hashCode();
    }

    @Override
    public long getLastModified() {
        return lastModified;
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
        return "apk://".equals(apkUri);
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    @Override
    public boolean delete3(DeleteCallback deleteCallback) {
        if (this.wrapped != null) {
            File file = new File(wrapped.getIdentifier());
            // A file that no longer exists counts as already deleted. A directory at that path is
            // left alone and the method returns false.
            if (!file.exists())
                return true;
            else if (!file.isDirectory()) {
                return wrapped.delete3(deleteCallback);
            }
        }

        return false;
    }

    @Override
    public boolean loadFromCache() {
        // The root always reports as loaded. A child needs a wrapped item whose own loadFromCache
        // succeeds.
        if (!apkUri.equals("apk://") && (wrapped == null || !wrapped.loadFromCache()))
            return false;
        return true;
    }

    @Override
    public String getIdentifier() {
        return wrapped != null ? wrapped.getIdentifier() : getLocation();
    }

    @Override
    public long getTimestamp() {
        return wrapped != null ? wrapped.getTimestamp() : 0;
    }

    @Override
    public String toUrl() {
        return apkUri;
    }

    @Override
    public InputStream openInputStream3(TypedMap options) {
        return wrapped != null ? wrapped.openInputStream3(options) : null;
    }

    @Override
    public long getModifiedTime() {
        return wrapped != null ? wrapped.getModifiedTime() : 0;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        return apkPath;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap options) {
        return wrapped != null ? wrapped.openOutputStream2(options) : null;
    }

    @Override
    public String getLocation() {
        return apkUri;
    }

}
