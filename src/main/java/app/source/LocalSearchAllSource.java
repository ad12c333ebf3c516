package app.source;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.item.DeleteCallback;
import app.item.FileItem2;
import app.util2.PathUtils2;
import app.util2.TypedMap;

import file.filter.FileFilter;

import usb.DeviceManager;

public class LocalSearchAllSource extends FileItem2 {
    public LocalSearchAllSource() {
    }


    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getIdentifier() {
        return null;
    }

    @Override
    public String getTitle2() {
        return "search";
    }

    @Override
    public String getPath2() {
        return "localsearchall://";
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public String toUrl() {
        return "localsearchall://";
    }

    @Override
    public InputStream openInputStream3(TypedMap params) {
        return null;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap params) {
        return null;
    }

    @Override
    public long getModifiedTime() {
        return 0;
    }

    @Override
    public void setTitle(String title) {
    }

    /**
     * The filter and params are not applied. Each root path is passed to FileItem2.create, then
     * each USB device name, so the roots come first in the result; with no roots and no devices
     * the list is empty.
     */
    public List<FileItem2> list(FileFilter filter, TypedMap params) {
        List<String> paths = PathUtils2.getRootPaths();
        List<FileItem2> items = new ArrayList<>();
        for (String path : paths) {
            items.add(FileItem2.create(path));
        }
        List<String> usbs = DeviceManager.getInstance().getDeviceNames();
        for (String usb : usbs) {
            items.add(FileItem2.create(usb));
        }
        return items;
    }

    public boolean isDirectory2() {
        return true;
    }

    public String getLocation() {
        return "localsearchall://";
    }

    public long getLastModified() {
        return 0;
    }

    public long getSize() {
        return 0;
    }

    public void setLastModified(long lastModified) {
    }

    public boolean isFlagged() {
        return false;
    }

    public boolean loadMetadata() {
        return false;
    }

    public boolean reload() {
        return false;
    }

    public boolean loadDir() {
        return false;
    }

    public boolean rename(String newName) {
        return false;
    }

    /**
     * Reports success without loading anything, unlike loadMetadata, reload and loadDir, which
     * report false.
     */
    public boolean loadFromCache() {
        return true;
    }

    @Override
    public boolean delete3(DeleteCallback callback) {
        return false;
    }
}
