/*
 * Holds one cached file or directory record in public fields that mirror a file_cache row;
 * serverPath is not written to that row and is used only to find the server id. forServer picks a
 * provider subclass from a netdisk path, afterLoad and beforeSave are empty hooks for subclasses,
 * and differsFrom decides whether a stored row must be rewritten.
 */
package app.filecache;

import app.util2.AndroidUtils;
import app.gdrive.DriveEntry;
import app.netdisk2.BaiduHelper;
import app.onedrive.DriveItemInfo;
import app.util2.ArrayUtils;
import app.util2.PathUtils2;

public class CacheEntry {

	/**
	 * 0 means the record has no row yet, so inserts leave the id to the database.
	 */
	public int 		entryId = 0;
	public int 		serverId = 0;
	public int 		parentId = 0;
	public String 	path = null;
	public String 	name = null;
	public int 		isDir = 0;
	public long 	createdTime = 0;
	public long 	modifiedTime = 0;
	public long 	accessedTime = 0;
	public long 	size = 0;
	public int 		dirType = 0;
	public String 	thumbUrl = null;
	public String 	shareUrl = null;
	public String 	reservedContent = null;
	public String 	serverPath = null;


	/**
	 * Returns null for a null path, a non-netdisk path or an unlisted provider, and the database
	 * reader then falls back to a plain CacheEntry.
	 */
	public static CacheEntry forServer(String path) {
		if (path == null) {
			return null;
		}

		if (PathUtils2.isNetdiskPath(path)) {
			String type = PathUtils2.getProviderName(path);
			if (type.equals("googleDrive")) { //$NON-NLS-1$
				return new DriveEntry();
			}

			if (type.equals("oneDrive")) { //$NON-NLS-1$
				return new DriveItemInfo();
			}

			if (type.equals("baidu")) { //$NON-NLS-1$
				return BaiduHelper.createCacheItem();
			}
		}

		return null;
	}

	public void afterLoad() {
	}

	public void beforeSave() {
	}

	/**
	 * Compares content fields only; ids, path and serverPath are skipped because syncChildren
	 * matches on those first. A null other counts as different.
	 */
	public boolean differsFrom(CacheEntry other) {
		if (other == null)
			return true;

		return !AndroidUtils.objectsEqual(other.name,name)
				||other.isDir != isDir
				|| other.createdTime != createdTime
				|| other.modifiedTime != modifiedTime
				|| other.accessedTime != accessedTime
				|| other.size != size
				|| other.dirType != dirType
				|| !AndroidUtils.objectsEqual(other.thumbUrl, thumbUrl)
				|| !AndroidUtils.objectsEqual(other.shareUrl, shareUrl)
				|| !AndroidUtils.objectsEqual(other.reservedContent,reservedContent);
	}

	public void normalizePath() {
		this.path = PathUtils2.normalizePath(this.path);
	}
}
