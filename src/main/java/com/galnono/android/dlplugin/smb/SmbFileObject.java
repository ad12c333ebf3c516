/*
 * Holds one SMB entry's name, modification time, size and directory flag as plain values for the
 * IFileObject getters; SMB entries here are never links, so the link getters return fixed values.
 */
package com.galnono.android.dlplugin.smb;

import com.galnono.android.dlpluginif.IFileObject;

public class SmbFileObject implements IFileObject {

    String name;
    long mtime;
    long size;
    boolean isDir;

    public SmbFileObject(String name, long mtime, long size, boolean isDir) {
        this.name = name;
        this.mtime = mtime;
        this.size = size;
        this.isDir = isDir;
    }

    @Override
    public long getMTime() {
        return mtime;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public boolean isDir() {
        return isDir;
    }

    @Override
    public String getLinkTarget() {
        // No target is reported, because isLink always returns false.
        return null;
    }

    @Override
    public boolean isLink() {
        return false;
    }
}
