package com.galnono.android.dlpluginif;

/**
 * One remote entry as a download plugin (FTP, SFTP, SMB, WebDAV) reports it.
 */
public interface IFileObject {
    long getMTime();

    String getName();

    long getSize();

    boolean isDir();

    String getLinkTarget();

    boolean isLink();
}
