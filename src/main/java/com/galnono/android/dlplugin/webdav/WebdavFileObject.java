/*
 * Value holder that reports a WebDAV entry's name, modification time, size and directory flag as
 * an IFileObject; values are set once in the constructor, and it never reports itself as a link.
 */
package com.galnono.android.dlplugin.webdav;

import com.galnono.android.dlpluginif.IFileObject;

public class WebdavFileObject implements IFileObject {

	String name;
	long mtime;
	long size;
	boolean isDir;
	
	public WebdavFileObject(String name, long mtime, long size, boolean isDir) {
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
		return null;
	}

	@Override
	public boolean isLink() {
		return false;
	}

}
