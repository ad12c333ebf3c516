/*
 * Holds one FTP directory entry's name, type flags, symlink target, modification time and size as
 * fixed values and returns them through the IFileObject getters, so FTP listings can be handled
 * like other file objects.
 */
package com.galnono.android.dlplugin.ftp;

import com.galnono.android.dlpluginif.IFileObject;

public class FTPFileObject implements IFileObject {

    String name;
    boolean isDir;
    boolean isLink;
    /**
     * Returned as given by getLinkTarget; the constructor does not check it against isLink.
     */
    String linkTarget;
    long mtime;
    long length;


    public FTPFileObject(String name, boolean isDir, boolean isLink, String linkTarget, long mTime, long length) {
        this.name = name;
        this.isDir = isDir;
        this.isLink = isLink;
        this.linkTarget = linkTarget;
        this.mtime = mTime;
        this.length = length;
    }

    @Override
    public String getLinkTarget() {
        return linkTarget;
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
        return length;
    }

    @Override
    public boolean isDir() {
        return isDir;
    }

    @Override
    public boolean isLink() {
        return isLink;
    }
}
