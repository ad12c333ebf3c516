/*
 * Wraps another MediaItem, forwards most calls to it, and copies the wrapped item's results into
 * the file cache held by CacheManager. After a successful loadDir or loadMetadata it inserts a
 * record for the item. list records the directory itself if it is absent and then syncs the cached
 * children with the fresh listing. rename and delete3 move or remove cache rows only after the
 * wrapped operation succeeds. serverId is resolved on first use and then reused, and list sets
 * dirId before createEntry reads it as each child's parent id.
 */
package app.filecache;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.item.DeleteCallback;
import app.item.FileItem2;
import app.item.MediaItem;
import app.item.RemoteException2;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.TypedMap;
import file.filter.FileFilter;

public class CachedFile extends MediaItem {
	/**
	 * The wrapped item; content and I/O calls go to it, and its identifier is the key for every
	 * cache lookup here.
	 */
	private MediaItem delegate;
	/**
	 * Stays 0 until resolveServerId finds or registers the server; list copies it into wrapped
	 * children so they skip that lookup.
	 */
	int serverId=0;
	/**
	 * Cache row id of this directory, set by list before any child entry is built; 0 if the
	 * directory row could not be stored.
	 */
	int dirId = 0;

	public CachedFile(MediaItem it) {
		delegate=it;
	}

	@Override
	public String getSubtitle() {
		return delegate.getSubtitle();
	}

	@Override
	public int getPriority() {
		return delegate.getPriority();
	}

	@Override
	public String getPath2() {
		return delegate.getPathOrDefault(null);
	}

	@Override
	public boolean isDirectory2() {
		return delegate.isDirectory2();
	}

	@Override
	public boolean isFlagged() {
		return delegate.isFlagged();
	}

	@Override
	public boolean isVirtual() {
		return delegate.isVirtual();
	}

	@Override
	public long getSize() {
		return delegate.getSize();
	}

	@Override
	public boolean loadDir() throws RemoteException2 {
		// The cache is written only when the wrapped load succeeds; the parent row, found by the
		// parent path, supplies parentId, or 0 when the parent is not cached.
		boolean ret=delegate.loadDir();
		if (ret) {
			String item_path = delegate.getIdentifier();
			CacheEntry cache_entry = CacheManager.getInstance().getFile(PathUtils2.getParentPath(item_path));
			boolean bSaveToWeb = resolveServerId(item_path);

			if (bSaveToWeb) {
				CacheEntry filecache = new CacheEntry();
				filecache.reservedContent = delegate.encodeExtra();
				filecache.serverId = serverId;
				filecache.accessedTime = delegate.getModifiedTime();
				filecache.isDir = delegate.isDirectory2() ? 1 : 0;
				filecache.dirType = 0;
				filecache.thumbUrl = delegate.getPathOrDefault(null);
				String local_path = PathUtils2.getRelativePath(delegate.getIdentifier());
				// Drops one trailing slash, so "/a/b/" is stored as "/a/b", while the root "/" has
				// length 1 and is kept as is.
				filecache.path = local_path.length() > 1 && local_path.endsWith("/") ? local_path.substring(0, local_path.length() - 1) : local_path;
				filecache.name = delegate.getTitle2();
				filecache.size = delegate.getSize();
				filecache.serverPath = PathUtils2.getServerPath(item_path);
				filecache.parentId = cache_entry == null ? 0 : cache_entry.entryId;
				filecache.modifiedTime = delegate.getLastModified();
				filecache.createdTime = delegate.getTimestamp();
				filecache.shareUrl = null;
				// With entryId 0 the id column is left out of the insert and the database assigns
				// the row id.
				filecache.entryId = 0;
				CacheManager.getInstance().addFile(filecache);
			}
		}
		return ret;
	}

	@Override
	public boolean reload() throws RemoteException2 {
		return loadDir();
	}

	@Override
	public void removeExtra(String key) {
		delegate.removeExtra(key);
	}

	@Override
	public boolean rename(String newName) throws RemoteException2 {
		// The old identifier is read before renaming, because the cache rows must be moved from
		// that path.
		String oldName=delegate.getIdentifier();
		boolean ret=delegate.rename(newName);
		if(ret) {
			CacheManager.getInstance().moveFiles(oldName, newName);
		}
		return ret;
	}

	@Override
	public void setSortOrder(int value) {
		delegate.setSortOrder(value);
	}

	@Override
	public void setLastModified(long value) {
		delegate.setLastModified(value);
	}

	@Override
	public void setTitle(String v) {
		delegate.setTitle(v);
	}

	@Override
	public void setMimeType(String mimeType) {
		delegate.setMimeType(mimeType);
	}

	@Override
	public void setIndex(int idx) {
		delegate.setIndex(idx);
	}

	@Override
	public boolean isMedia() {
		return delegate.isMedia();
	}

	@Override
	public int getMediaType() {
		return delegate.getMediaType();
	}

	public FileItem2 getDelegate() {
		return delegate;
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof CachedFile) {
			return delegate.equals(((CachedFile)o).getDelegate());
		}
		return delegate.equals(o);
	}

	@Override
	public Object getExtra(String key) {
		return delegate.getExtra(key);
	}

	@Override
	public long getLastModified() {
		return delegate.getLastModified();
	}

	@Override
	public boolean loadMetadata() throws RemoteException2 {
		// Same record-building as loadDir, run after a successful metadata load.
		boolean ret=delegate.loadMetadata();
		if(ret) {
			String item_path = delegate.getIdentifier();
			CacheEntry cache_entry = CacheManager.getInstance().getFile(PathUtils2.getParentPath(item_path));
			boolean bSaveToWeb = resolveServerId(item_path);

			if (bSaveToWeb) {
				CacheEntry filecache = new CacheEntry();
				filecache.reservedContent = delegate.encodeExtra();
				filecache.serverId = serverId;
				filecache.accessedTime = delegate.getModifiedTime();
				filecache.isDir = delegate.isDirectory2() ? 1 : 0;
				filecache.dirType = 0;
				filecache.thumbUrl = delegate.getPathOrDefault(null);
				String local_path = PathUtils2.getRelativePath(delegate.getIdentifier());
				filecache.path = local_path.length() > 1 && local_path.endsWith("/") ? local_path.substring(0, local_path.length() - 1) : local_path;
				filecache.name = delegate.getTitle2();
				filecache.size = delegate.getSize();
				filecache.serverPath = PathUtils2.getServerPath(item_path);
				filecache.parentId = cache_entry == null ? 0 : cache_entry.entryId;
				filecache.modifiedTime = delegate.getLastModified();
				filecache.createdTime = delegate.getTimestamp();
				filecache.shareUrl = null;
				filecache.entryId = 0;
				CacheManager.getInstance().addFile(filecache);
			}
		}
		return ret;
	}

	@Override
	public List list(FileFilter docFilter,TypedMap params) throws RemoteException2 {
		// The wrapped listing is requested without a filter so that every child, including ones
		// docFilter rejects, reaches the cache; the filter is applied below only to the returned
		// list.
		List ret = delegate.list(null,params);

		String item_path = delegate.getIdentifier();
		// Without a resolvable server the raw listing is returned as is, neither filtered nor
		// wrapped.
		if (!resolveServerId(item_path))
			return ret;

		CacheEntry cache_entry = CacheManager.getInstance().getFile(item_path);
		String server_path = PathUtils2.getServerPath(item_path);
		String local_path = PathUtils2.getRelativePath(item_path);
		if (local_path.length() > 1 && local_path.endsWith("/"))
			local_path = local_path.substring(0, local_path.length() - 1);
		// First listing of this directory: its own row is inserted and addFile's returned id
		// becomes dirId; if that insert fails, addFile returns 0 and the children get parentId 0.
		if (cache_entry == null) {
			cache_entry = new CacheEntry();
			cache_entry.reservedContent = delegate.encodeExtra();
			cache_entry.serverId = serverId;
			cache_entry.accessedTime = delegate.getModifiedTime();
			cache_entry.isDir = delegate.isDirectory2() ? 1 : 0;
			cache_entry.dirType = 0;
			cache_entry.thumbUrl = delegate.getPathOrDefault(null);
			cache_entry.path = local_path;
			cache_entry.name = delegate.getTitle2();
			cache_entry.size = delegate.getSize();
			cache_entry.serverPath = server_path;

			// The root has no parent row, so its parentId stays 0.
			CacheEntry parent = local_path.equals("/")?null:CacheManager.getInstance().getFile(PathUtils2.getParentPath(item_path));
			cache_entry.parentId = parent == null ? 0
					: parent.entryId;
			cache_entry.modifiedTime = delegate.getLastModified();
			cache_entry.createdTime = delegate.getTimestamp();
			cache_entry.shareUrl = null;
			cache_entry.entryId = 0;
			cache_entry.entryId = dirId = CacheManager.getInstance().addFile(
					cache_entry);
		} else
			dirId = cache_entry.entryId;

		List filtered = new ArrayList();
		List to_sync = new ArrayList();

		// A null listing counts as empty, so syncChildren then deletes every cached child of this
		// directory and an empty list is returned.
		int size = (null != ret) ? ret.size() : 0;
		for (int i = 0; i < size; i++) {
			FileItem2 it = (FileItem2) ret.get(i);
			if (docFilter == null || docFilter.accept(it)) {
				// Returned children are wrapped and inherit serverId, so their own cache writes
				// skip the server lookup.
				CachedFile cached=new CachedFile((MediaItem) it);
				cached.serverId = serverId;
				filtered.add(cached);
			}

			// Every listed child is synced, whether or not the filter accepted it.
			CacheEntry entry = createEntry(it, server_path);
			to_sync.add(entry);
		}

		CacheManager.getInstance().syncChildren(cache_entry, to_sync);
		return filtered;
	}

	/**
	 * Builds an unsaved child row: entryId 0, parentId taken from dirId, and the listed
	 * directory's server path.
	 */
	private CacheEntry createEntry(FileItem2 it, String server_path) {
		CacheEntry entry = new CacheEntry();
		entry.reservedContent = it.encodeExtra();
		entry.serverId = serverId;
		entry.accessedTime = it.getModifiedTime();
		entry.isDir = it.isDirectory2() ? 1 : 0;
		entry.dirType = 0;
		entry.thumbUrl = it.getPathOrDefault(null);
		String local_path = PathUtils2.getRelativePath(it.getIdentifier());
		entry.path = local_path.endsWith("/") ? local_path.substring(0,
				local_path.length() - 1) : local_path;
		entry.name = it.getTitle2();
		entry.size = it.getSize();
		entry.serverPath = server_path;
		entry.parentId = dirId;
		entry.modifiedTime = it.getLastModified();
		entry.createdTime = it.getTimestamp();
		entry.shareUrl = null;
		entry.entryId = 0;
		return entry;
	}

	// looks up the server id, registering the server first if it is unknown
	private boolean resolveServerId(String last_path) {
		String server_path = PathUtils2.getServerPath(last_path);
		// Once serverId is non-zero it is kept and the path is not examined again.
		if (serverId == 0) {
			if (server_path == null) {
				return false;
			}

			serverId = CacheManager.getInstance().getServerId(server_path);
			if (serverId == 0) {
				// If registration fails, false is returned and callers skip the cache; after a
				// success the id is read back because addServer does not return it.
				if (!CacheManager.getInstance().addServer(server_path)) {
					return false;
				}
				serverId = CacheManager.getInstance().getServerId(server_path);
			}
		}
		return serverId != 0;
	}

	@Override
	public boolean delete3(DeleteCallback callback) {
		// Only a successful delete removes the cache row, and for a directory deleteFile also
		// removes its cached descendants.
		boolean ret = delegate.delete3(callback);
		if(ret) {
			//remove cache
			CacheEntry e= CacheManager.getInstance().getFile(delegate.getIdentifier());
			if(e!=null) {
				CacheManager.getInstance().deleteFile(e);
			}
		}
		return ret;
	}

	@Override
	public boolean loadFromCache() {
		// True when the item already has a cache row or is a server root ("/" relative path);
		// otherwise the wrapped item's own loadFromCache is asked only off the main thread, and on
		// the main thread the answer is false.
		if(CacheManager.getInstance().getFile(delegate.getIdentifier()) != null) {
			return true;
		}

		String p=PathUtils2.getRelativePath(delegate.getIdentifier());
		if("/".equals(p)){
			return true;
		}

		if(!AndroidUtils.isMainThread()) {
			return delegate.loadFromCache();
		}
		return false;
	}

	@Override
	public String getIdentifier() {
		return delegate.getIdentifier();
	}

	@Override
	public Object putExtra(String k,Object v) {
		return delegate.putExtra(k, v);
	}

	@Override
	public long getTimestamp() {
		return delegate.getTimestamp();
	}

	@Override
	public String toUrl() {
		return delegate.toUrl();
	}

	@Override
	public int getAccess() {
		return delegate.getAccess();
	}

	@Override
	public InputStream openInputStream3(TypedMap options) {
		return delegate.openInputStream3(options);
	}

	@Override
	public long getModifiedTime() {
		return delegate.getModifiedTime();
	}

	@Override
	public String getExtraData() {
		return delegate.getExtraData();
	}

	@Override
	public String getTitle2() {
		return delegate.getTitle2();
	}

	@Override
	public OutputStream openOutputStream2(TypedMap options) {
		return delegate.openOutputStream2(options);
	}

	@Override
	public String getLocation() {
		return delegate.getLocation();
	}
}
