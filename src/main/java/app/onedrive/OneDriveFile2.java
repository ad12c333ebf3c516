/*
 * Presents a configured server path as a fixed folder entry. The title falls back to the path
 * value kept in AppSettings2 for this uri, existence is checked against those same settings, and
 * delete3 removes the setting. lastModified is kept only in memory and starts at 0.
 */
package app.onedrive;

import com.galnono.android.AppSettings2;

import java.io.InputStream;
import java.io.OutputStream;

import app.item.DeleteCallback;
import app.util2.TypedMap;

/**
 * An entry backed by a server path stored in AppSettings2. It always reports as a directory, with
 * no size, time or streams.
 */
public class OneDriveFile2 extends OneDriveFile {
    private long lastModified;

    public OneDriveFile2(String uri) {
        super(uri);
        lastModified = 0;
    }

    @Override
    public String getTitle2() {
        // A displayName set on the entry takes priority over the stored path value.
        if (displayName != null){
            return displayName;
        }
        return AppSettings2.getInstance().getServerPathValue(uri);
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public boolean isDirectory2() {
        return true;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public void setLastModified(long lastModified) {
        // Kept only on this object; getModifiedTime and getTimestamp still return 0 whatever is
        // set here.
        this.lastModified = lastModified;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public long getModifiedTime() {
        return 0;
    }

    @Override
    public InputStream openInputStream3(TypedMap options) {
        return null;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap options) {
        return null;
    }

    @Override
    public boolean loadFromCache() {
        // Checks the settings for this uri instead of reading a cache, so it turns false once
        // delete3 has removed the path.
        return AppSettings2.getInstance().isServerPathExists(uri);
    }

    @Override
    public boolean delete3(DeleteCallback dc) {
        // Returns true without checking whether the path was present, and dc is never called.
        AppSettings2.getInstance().removeServerPath(uri);
        return true;
    }
}
