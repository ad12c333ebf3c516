package netdisk;

import com.galnono.android.AppSettings2;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import app.item.DeleteCallback;
import app.item.FileItem2;
import app.item.NetdiskFile;
import app.util2.TypedMap;

import file.filter.FileFilter;

public class NetDiskSource extends NetdiskFile {
    @Override
    public String getPath2() {
        return null;
    }

    /**
     * Always true, so this node counts as a folder even though it has no path and loadDir does
     * nothing.
     */
    @Override
    public boolean isDirectory2() {
        return true;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public long getSize() {
        return 0;
    }

    /**
     * Returns false without loading anything; the children come straight from settings each time
     * list is called.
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
    public boolean rename(String s) {
        return false;
    }

    @Override
    public void setLastModified(long l) {

    }

    @Override
    public void setTitle(String s) {

    }


    @Override
    public int getMediaType() {
        return 0;
    }

    @Override
    public boolean matchesChild(FileItem2 child) {
        return false;
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    /**
     * Both the filter and the options are ignored, so every stored netdisk item is returned, typed
     * as a raw List.
     */
    @Override
    public List list(FileFilter fileFilter, TypedMap typedMap) {
        return AppSettings2.getInstance().getNetdiskItems();
    }

    @Override
    public boolean delete3(DeleteCallback callback) {
        return false;
    }


    @Override
    public boolean loadFromCache() {
        return false;
    }

    @Override
    public String getIdentifier() {
        return "netdisk://";
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    /**
     * Delegates to getIdentifier, so the URL matches the location string.
     */
    @Override
    public String toUrl() {
        return getIdentifier();
    }

    @Override
    public InputStream openInputStream3(TypedMap options) {
        return null;
    }

    @Override
    public long getModifiedTime() {
        return 0;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        return null;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap options) {
        return null;
    }

    @Override
    public String getLocation() {
        return "netdisk://";
    }
}
