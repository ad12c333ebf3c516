/*
 * Holds summed size and count figures for one folder in a tree of folders, with totals split into
 * picture, music, video and other files. The static helpers add a child's figures into a parent or
 * take them back out, count a single file by type, and index a whole subtree by path.
 */
package app.task;

import java.util.ArrayList;
import java.util.HashMap;

import app.item.FileItem2;
import app.util2.FileUtils;
import app.util2.FileTypes;

public class FolderStats {
	public long totalSize = 0;
	public long fileSize = 0;
	public int fileCount = 0;
	public int dirCount = 0;
	
	public long pictureSize = 0;
	public long pictureCount = 0;
	public long musicSize = 0;
	public long musicCount = 0;
	public long videoSize = 0;
	public long videoCount = 0;
	public long otherSize = 0;
	public long otherCount = 0;
	
	public String path;
	public FileItem2 file;
	public boolean checked = false;
	public boolean excluded = false;
	public ArrayList<FolderStats> children = new ArrayList<FolderStats>();
	public FolderStats parent = null;
	
	/**
	 * Adds every counter of item to parent. fileSize moves only when includeFile is set, while
	 * totalSize always moves. A null item changes nothing, and subtract with the same includeFile
	 * reverses it exactly.
	 */
	public static void add(FolderStats parent, FolderStats item, boolean includeFile) {
		if (item == null) {
			return;
		}
		
		parent.totalSize += item.totalSize;
		if (includeFile) {
			parent.fileSize += item.fileSize;
		}
		parent.fileCount += item.fileCount;
		parent.dirCount += item.dirCount;
		
		parent.pictureSize += item.pictureSize;
		parent.pictureCount += item.pictureCount;
		parent.musicSize += item.musicSize;
		parent.musicCount += item.musicCount;
		parent.videoSize += item.videoSize;
		parent.videoCount += item.videoCount;
		parent.otherSize += item.otherSize;
		parent.otherCount += item.otherCount;
	}
	
	/**
	 * Walks the subtree depth-first, each node before its children; when two nodes share a path,
	 * the one visited last stays in the map.
	 */
	public static void indexByPath(HashMap<String, FolderStats> map, FolderStats froot) {
		if (froot == null) {
			return;
		}
		
		map.put(froot.path, froot);
		for (FolderStats file : froot.children) {
			indexByPath(map, file);
		}
	}
	
	/**
	 * Counts one file in the first matching bucket, checked in the order audio, video, image, then
	 * other; a 2048-byte video adds 2048 to videoSize and 1 to videoCount.
	 */
	public static void addByType(FolderStats item, int type, long len) {
		if (FileTypes.isAudio(type)) {
			item.musicSize += len;
			item.musicCount ++;
		} else if (FileTypes.isVideo(type)) {
			item.videoSize += len;
			item.videoCount ++;
		} else if (FileTypes.isImage(type)) {
			item.pictureSize += len;
			item.pictureCount ++;
		}else {
			item.otherSize += len;
			item.otherCount ++;
		}
	}
	
	public static void subtract(FolderStats parent, FolderStats item, boolean includeFile) {
		if (item == null) {
			return;
		}
		
		parent.totalSize -= item.totalSize;
		if (includeFile) {
			parent.fileSize -= item.fileSize;
		}
		parent.fileCount -= item.fileCount;
		parent.dirCount -= item.dirCount;
		
		parent.pictureSize -= item.pictureSize;
		parent.pictureCount -= item.pictureCount;
		parent.musicSize -= item.musicSize;
		parent.musicCount -= item.musicCount;
		parent.videoSize -= item.videoSize;
		parent.videoCount -= item.videoCount;
		parent.otherSize -= item.otherSize;
		parent.otherCount -= item.otherCount;
	}
}
