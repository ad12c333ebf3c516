package app.item;

import android.database.DatabaseUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import app.media.MediaStoreFile;
import app.sort.ChildItem;
import app.util2.FileTypes;
import app.util2.PathUtils2;
import app.util2.AndroidUtils;
import app.util2.TypedMap;

public class BookFile extends MediaStoreFile implements ChildItem {
    /**
     * Created on first use by getDelegate and then reused; it stays null while filePath is null or
     * empty.
     */
    private FileItem2 delegate = null;
    private String url = null;
    private String filePath = null;
    private String title = null;
    private long size = 0;
    private long lastModified = 0;
    /**
     * Holds the built filter for buildMimeFilter; it stays null until a filter with the extension
     * clause has been built once.
     */
    private String mimeFilter = null;
    /**
     * Set only in the constructors from the URL; rename changes url but does not recompute this
     * flag.
     */
    private boolean isRoot = false;

    public static BookFile fromPath(String path) {
        // A path that isPathBook rejects gives null instead of an item.
        if (!PathUtils2.isBookPath(path)) {
            return null;
        }
        return new BookFile(path);
    }

    public BookFile(String url) {
        this(url, null);
    }

    public BookFile(String url, String filePath, long size, long lastModified) {
        // Points the inherited contentUri at MediaStore's Files table on the external volume.
        this.contentUri = MediaStore.Files.getContentUri("external");
        this.url = url;
        this.filePath = filePath;
        // Size and time are kept only when there is a real file path; otherwise they stay 0, and
        // getSize and getLastModified then ask the delegate.
        if (filePath != null) {
            this.size = size;
            this.lastModified = lastModified;
        }
        this.title = PathUtils2.getName(url);
        this.isRoot = url.equals("book://");
    }

    public BookFile(String url, String filePath) {
        this.contentUri = MediaStore.Files.getContentUri("external");
        this.url = url;
        this.filePath = filePath;
        this.title = PathUtils2.getName(url);
        this.isRoot = url.equals("book://");
    }

    @Override
    protected FileItem2 createItem(long id, String name, long size, long date, String path) {
        // The URL keeps only the name part from getName, so files whose names match in different
        // folders get the same URL, while filePath still tells them apart.
        String url = "book://" + PathUtils2.getName(path);
        return new BookFile(url, path, size, date);
    }

    @Override
    public String getLocation() {
        return this.url;
    }

    @Override
    public String getTitle() {
        return getTitle2();
    }

    @Override
    public String getText() {
        return getIdentifier();
    }

    @Override
    public boolean delete3(DeleteCallback callback) {
        // A missing file counts as already deleted and returns true; a directory, or an item with
        // no filePath, gives false and nothing is deleted.
        if (getDelegate() != null) {
            File f = new File(this.filePath);
            if (!f.exists()) {
                return true;
            }
            if (!f.isDirectory()) {
                return getDelegate().delete3(callback);
            }
        }
        return false;
    }

    @Override
    public boolean reload() {
        return false;
    }

    @Override
    public boolean loadDir() {
        return false;
    }

    @Override
    public boolean isDirectory2() {
        return this.isRoot;
    }

    @Override
    public String getPath2() {
        return null;
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    private FileItem2 getDelegate() {
        // The delegate is created at most once, and only when there is a non-empty filePath.
        if (this.delegate == null && !AndroidUtils.isEmpty(this.filePath)) {
            this.delegate = FileItem2.create(this.filePath);
        }
        return this.delegate;
    }

    @Override
    public long getSize() {
        // A size of 0 also means "not yet known", so a file whose real size is 0 asks the delegate
        // again on every call.
        if (this.size == 0 && getDelegate() != null) {
            this.size = getDelegate().getSize();
        }
        return this.size;
    }

    @Override
    public long getLastModified() {
        if (this.lastModified == 0 && getDelegate() != null) {
            this.lastModified = getDelegate().getLastModified();
        }
        return this.lastModified;
    }

    @Override
    public boolean rename(String newName) throws RemoteException2 {
        if (getDelegate() != null) {
            boolean success = getDelegate().rename(newName);
            if (success) {
                // The title and URL are rebuilt from the name part of newName, and filePath is
                // reread from the delegate's identifier, so the cached delegate and filePath keep
                // naming the same file.
                String name = PathUtils2.getName(newName);
                this.title = name;
                this.url = "book://" + name;
                this.filePath = getDelegate().getIdentifier();
            }
            return success;
        }
        return false;
    }

    @Override
    public boolean loadFromCache() {
        // The root always counts as cached; any other item depends on its delegate.
        return this.url.equals("book://") || (getDelegate() != null && getDelegate().loadFromCache());
    }

    @Override
    public InputStream openInputStream3(TypedMap extraInfo) {
        if (getDelegate() != null) {
            return getDelegate().openInputStream3(extraInfo);
        }
        return null;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap extraInfo) {
        if (getDelegate() != null) {
            return getDelegate().openOutputStream2(extraInfo);
        }
        return null;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getIdentifier() {
        String path = this.filePath;
        if (path != null) {
            return path;
        }
        return getLocation();
    }

    @Override
    public void setLastModified(long lastModified) {
        // Without a delegate the call does nothing; the local value is updated only after the
        // delegate has been set.
        if (getDelegate() != null) {
            getDelegate().setLastModified(lastModified);
            this.lastModified = lastModified;
        }
    }

    @Override
    protected String buildSelection(String[] keyWords) {
        StringBuilder builder = new StringBuilder();
        // With keywords the result is "<name clause> and (<mime filter>)"; the parentheses keep
        // the filter's own "or" from binding to the name clause. With null or empty keywords only
        // the mime filter is returned.
        if (keyWords != null && keyWords.length > 0) {
            builder.append(buildNameSelection(keyWords));
            builder.append(" and (");
        }
        builder.append(buildMimeFilter());
        if (keyWords != null && keyWords.length > 0) {
            builder.append(")");
        }
        return builder.toString();
    }

    // Text files, or application/untyped files whose name ends with a document extension; cached once built.
    private String buildMimeFilter() {
        String mimeFilter = this.mimeFilter;
        if (mimeFilter != null) {
            return mimeFilter;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("mime_type");
        builder.append(" like ");
        builder.append(DatabaseUtils.sqlEscapeString("text/%"));
        // When there is no extension list, only the text filter is returned and nothing is cached,
        // so the next call builds again.
        String documentExtension = FileTypes.documentExtensions();
        if (documentExtension == null) {
            return builder.toString();
        }
        String[] exts = documentExtension.split(";");
        int len = exts.length;
        // A list made only of separators splits into no entries; then just the text clause is
        // kept, and it is still cached.
        if (len > 0) {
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
            // For an extension list "x;y" this adds "_display_name like '%x' or _display_name like
            // '%y'", so names ending in either entry match; each pattern is escaped by
            // sqlEscapeString.
            for (int i = 0; i < len; i++) {
                if (i > 0) {
                    builder.append(" or ");
                }
                builder.append("_display_name");
                builder.append(" like ");
                builder.append(DatabaseUtils.sqlEscapeString("%" + exts[i]));
            }
            builder.append("))");
        }
        String mimeFilter2 = builder.toString();
        this.mimeFilter = mimeFilter2;
        return mimeFilter2;
    }

    @Override
    public String getTitle2() {
        return this.title;
    }

    @Override
    public long getTimestamp() {
        // Without a delegate both timestamps are 0.
        if (getDelegate() != null) {
            return getDelegate().getTimestamp();
        }
        return 0L;
    }

    @Override
    public long getModifiedTime() {
        if (getDelegate() != null) {
            return getDelegate().getModifiedTime();
        }
        return 0L;
    }

    @Override
    public String toUrl() {
        return this.url;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public boolean isSupported() {
        // Only the root reports itself as supported.
        return "book://".equals(this.url);
    }

    @Override
    public long getChildId() {
        long id = this.mediaId;
        // A media id other than -1 is returned as is; otherwise the id is the String hashCode of
        // the identifier followed by the URL, an int widened to long.
        if (id != -1) {
            return id;
        }
        return (getIdentifier() + this.url).hashCode();
    }
}
