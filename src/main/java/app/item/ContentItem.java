/*
 * Wraps a URI as a file item whose reads, writes, deletes and type checks go through a
 * ContentResolver taken from the item's context or, when that is null, from FooApp.context. Each
 * resolver call catches its exceptions and returns false or null instead of throwing. Size, times
 * and listing are never queried: size is -1, times are 0 and list returns null.
 */
package app.item;

import app.util2.AndroidVersion;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import com.galnono.android.FooApp;

import app.util2.PathUtils2;
import app.util2.LogUtil;
import app.util2.TypedMap;
import file.filter.FileFilter;

public class ContentItem extends FileItem2 {
    private Context context;
    private Uri uri;

    private ContentItem(Uri uri) {
        this.uri = uri;
    }

    public static ContentItem fromUri(Uri uri) {
        // Only URIs with the content scheme (in any case) become items; null gives null.
        if (uri == null || !"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        return new ContentItem(uri);
    }

    public static ContentItem parseUri(String uriString) {
        if (!AndroidVersion.isContentUriSupported() && uriString.startsWith("content://")) {
            return null;
        }
        try {
            Uri uri = Uri.parse(uriString);
            return new ContentItem(uri);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getPath2() {
        return this.uri.toString();
    }

    @Override
    public boolean isDirectory2() {
        ContentResolver cr;
        try {
            Context context = this.context;
            if (context == null) {
                cr = FooApp.context.getContentResolver();
            } else {
                cr = context.getContentResolver();
            }
            String type = cr.getType(this.uri);
            // This type string counts as a directory, with or without a subtype after "/".
            // Resolver failures give false.
            return type != null && (type.equals("vnd.android.cursor.dir") || type.startsWith("vnd.android.cursor.dir/"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String toUrl() {
        return getIdentifier();
    }

    @Override
    public boolean rename(String newName) {
        return false;
    }

    @Override
    public String getLocation() {
        return this.uri.toString();
    }

    @Override
    public long getSize() {
        // A fixed -1 is returned instead of asking the provider.
        return -1L;
    }

    @Override
    public boolean reload() {
        return false;
    }

    @Override
    public InputStream openInputStream3(TypedMap extraInfo) {
        ContentResolver cr;
        try {
            Context context = this.context;
            if (context == null) {
                cr = FooApp.context.getContentResolver();
            } else {
                cr = context.getContentResolver();
            }
            return cr.openInputStream(this.uri);
        } catch (Exception e) {
            // Read failures are logged and give null; write failures below give null without
            // logging.
            LogUtil.logErrorThrowable("EEE", "open content exception", e);
            return null;
        }
    }

    @Override
    public long getTimestamp() {
        return 0L;
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getLastModified() {
        return 0L;
    }

    @Override
    public long getModifiedTime() {
        return 0L;
    }

    @Override
    public boolean loadDir() {
        return false;
    }

    @Override
    public boolean delete3(DeleteCallback callback) {
        ContentResolver cr;
        try {
            Context context = this.context;
            if (context == null) {
                cr = FooApp.context.getContentResolver();
            } else {
                cr = context.getContentResolver();
            }
            // True only when the provider reports at least one deleted row; the callback is not
            // called here.
            int r = cr.delete(this.uri, null, null);
            if (r > 0) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    @Override
    public List list(FileFilter filter, TypedMap extras) {
        return null;
    }

    @Override
    public void setLastModified(long lastModified) {
    }

    @Override
    public String getTitle2() {
        String name = PathUtils2.getName(this.uri.toString());
        // When the name cannot be taken from the raw URI string, the decoded form is tried.
        return name == null ? PathUtils2.getName(Uri.decode(this.uri.toString())) : name;
    }

    @Override
    public boolean loadFromCache() {
        // Always true, while reload and loadMetadata always return false.
        return true;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap extraInfo) {
        ContentResolver cr;
        try {
            Context context = this.context;
            if (context == null) {
                cr = FooApp.context.getContentResolver();
            } else {
                cr = context.getContentResolver();
            }
            return cr.openOutputStream(this.uri);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getIdentifier() {
        return this.uri.toString();
    }
}
