package app.gdrive;

import com.galnono.android.AppSettings2;

import java.io.InputStream;
import java.io.OutputStream;

import app.item.DeleteCallback;
import app.util2.TypedMap;

/**
 * The top folder of a Google Drive account, as saved in the server list: always a directory, titled
 * by its saved name, and deleting it only forgets the saved entry.
 */
public class GDriveFile2 extends GDriveFile {
    private long lastModified = 0;

    public GDriveFile2(String fullPath) {
        super(fullPath);
    }

    @Override
    public String getTitle2() {
        if (nameOverride != null)
            return nameOverride;
        return AppSettings2.getInstance().getServerPathValue(fullPath);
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
    public long getTimestamp() {
        return 0;
    }

    @Override
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public long getLastModified() {
        return lastModified;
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
    public boolean delete3(DeleteCallback callback) {
        AppSettings2.getInstance().removeServerPath(fullPath);
        return true;
    }
}
