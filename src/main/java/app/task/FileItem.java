package app.task;

import app.item.FileItem2;

/**
 * Plain holder. The three-argument constructor marks the entry for a media scan once copied.
 */
public class FileItem {
	public long size;
	public FileItem2 file;
	public String name;
	public boolean selected = false;
	public boolean needScan = true;
	
	public FileItem(FileItem2 file, String name, long size) {
		this(file, name, size, true);
	}
	
	public FileItem(FileItem2 file, String name, long size, boolean needScan) {
		this.file = file;
		this.name = name;
		this.size = size;
		this.needScan = needScan;
	}
}
