/*
 * Maps file operations on one OneDrive item, addressed by a URI, onto HTTP calls to the endpoints
 * built by OneDriveService. It uses CacheManager as the shared local store of DriveItemInfo
 * entries. Most operations first resolve this item's entry through getCacheItem, which can list
 * the parent folder over the network to fill the cache. Listing, folder creation, rename, move,
 * delete and upload write their results back into that cache. Each request carries a bearer token
 * that authManager issues for accountId. The root listing gains a synthetic "Shared with me"
 * folder, and create, rename, move, copy, delete and upload all refuse to act on it or inside it.
 */
package app.onedrive;

import app.util2.AndroidUtils;
import com.galnono.android.FooApp;
import com.galnono.android.dlpluginutils.FastPipedInputStream;
import com.galnono.android.dlpluginutils.UploadOutputStream;

import app.filecache.CacheEntry;
import app.filecache.CacheManager;
import app.http.BodyStream;
import app.http.HttpClient;
import app.httpserver.FileStreamServer;
import app.item.DeleteCallback;
import app.item.FileItem2;
import app.item.NetdiskFile;
import app.item.RemoteException2;
import app.util2.ArrayUtils;
import app.util2.FileTypes;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.TypedMap;

import file.filter.FileFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Behind every call is the cached DriveItemInfo, so the first call on a new instance may trigger
 * network requests to resolve it.
 */
public class OneDriveFile extends NetdiskFile {

    /**
     * The full location, including the account part. It is the key for this item in CacheManager
     * and the value returned by getIdentifier and getLocation.
     */
    protected String uri = null;
    /**
     * The path relative to the account, such as "/docs/a.txt"; the root is exactly "/".
     * openOutputStream2 and renameFile may rewrite it.
     */
    protected String path = null;
    /**
     * The user part of uri. Each request uses it to get a token, and it is used to rebuild child
     * URIs.
     */
    protected String accountId = null;

    private OneDriveService authManager = null;
    /**
     * The constructor sets this parser to UTC. toCacheItem uses it to read lastModifiedDateTime.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * The memoized cache entry for this item. The constructor may supply it; otherwise
     * getCacheItem fills it lazily. Null means it is not resolved yet.
     */
    private DriveItemInfo cacheItem;
    protected String displayName = null;

    /**
     * Resolves the entry in up to three steps: the memoized field, then a CacheManager lookup by
     * uri, then a listing of the parent folder (whose sync stores this item) followed by a second
     * lookup. The parent's own list call may resolve the parent the same way, so an unknown deep
     * path can cause listings all the way up to the root. The root has no parent path, so it
     * returns null when it is not cached. Any exception yields null.
     */
    private DriveItemInfo getCacheItem() {
        try {
            if (cacheItem != null)
                return cacheItem;
            cacheItem = (DriveItemInfo) cacheManager.getFile(uri);
            if (cacheItem != null)
                return cacheItem;
            // Serves only as a root check: for "/" it is null and no listing is attempted.
            String parentPath = getParentPath(path);
            if (parentPath != null) {
                // listing the parent folder fills the cache with this entry
                OneDriveFile p = new OneDriveFile(PathUtils2.getParentPath(uri));
                p.list(null, null);
                cacheItem = (DriveItemInfo) cacheManager.getFile(uri);
            }
            return cacheItem;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private CacheManager cacheManager = null;

    /**
     * Leaves the cache entry unresolved; getCacheItem looks it up on first use.
     */
    public OneDriveFile(String path2) {
        this(path2, null);
    }

    /**
     * Derives the relative path and the account from the URI through PathUtils2. A non-null item
     * saves a cache lookup later.
     */
    public OneDriveFile(String path2, DriveItemInfo item) {
        this.uri = path2;
        this.path = PathUtils2.getRelativePath(path2);
        this.accountId = PathUtils2.getUser(path2);
        this.authManager = OneDriveService.getInstance();
        this.cacheItem = item;
        this.cacheManager = CacheManager.getInstance();
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns the server id used to build the children URL in list. The root maps to the literal
     * "root" without touching the cache. Any other path uses the cached entryId3, which can
     * trigger a parent listing, and gives null when the item cannot be resolved.
     */
    private String getItemId() {
        try {
            if (path.equals("/")) {
                return "root";
            }

            DriveItemInfo item = getCacheItem();
            if (item != null)
                return item.entryId3;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works on the string alone and keeps the trailing slash. For example, "/a/b/" is trimmed to
     * "/a/b", the last '/' is at index 2, and the result is "/a/". "/a" gives "/". The root, or a
     * path without any '/', gives null.
     */
    private String getParentPath(String path) {
        if (path.equals("/")) {
            return null;
        }
        String p = path;
        if (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        int index = p.lastIndexOf('/');
        if (index >= 0) {
            return p.substring(0, index + 1);
        }
        return null;
    }

    /**
     * Returns the last path segment. For example, "/a/b/" is trimmed to "/a/b" and gives "b". The
     * root, or a string without any '/', gives null.
     */
    private String getFileName(String path2) {
        if (path2.equals("/")) {
            return null;
        }
        path2 = trimTrailingSlash(path2);
        int index = path2.lastIndexOf('/');
        if (index >= 0) {
            return path2.substring(index + 1);
        }
        return null;
    }

    /**
     * Answers a listing from cached children only. The presence of the "listCache" key is enough
     * here, because list checks its value before calling. Returns null when CacheManager has no
     * child list for this item. Otherwise each child is wrapped in a new OneDriveFile whose URI is
     * rebuilt from "oneDrive", accountId and the entry path, and the filter is applied when one is
     * given.
     */
    private List listFromCache(FileFilter filter, TypedMap ps) {
        if (ps == null || !ps.containsKey("listCache"))
            return null;

        DriveItemInfo item = getCacheItem();
        List<CacheEntry> cacheList = cacheManager.listChildren(item);
        if (cacheList == null)
            return null;

        List ret = new ArrayList();
        for (CacheEntry cacheEntry : cacheList) {
            String newURI = PathUtils2.buildPath("oneDrive", accountId, cacheEntry.path);
            OneDriveFile f = new OneDriveFile(newURI, (DriveItemInfo) cacheEntry);
            if (filter != null) {
                if (filter.accept(f))
                    ret.add(f);
            } else
                ret.add(f);
        }

        // The whole cached list goes out in one call, so a paged caller is told that no further
        // pages follow.
        if (ps.containsKey("limit")) {
            ps.putValue("loadFinished", true);
        }
        return ret;
    }

    /**
     * Moves this item to another folder with a PATCH that sets parentReference to the destination
     * folder's server id. The request sends the cached name. A token and the cache entries for
     * this item, its current parent and the destination parent are all required, and neither this
     * item nor the destination may be the shared-with-me folder. Only 200 or 201 with a JSON body
     * counts as success. After success, uri and path of this object still hold the old location;
     * only the cache entry moves.
     */
    private boolean moveFile(String toPath) {
        try {
            String token = authManager.getAccessToken(accountId);
            if (token == null) {
                LogUtil.logErrorForce("OneDriveFile", "move : fail to get token");
                return false;
            }

            // This is the parent URI of the target, the folder the item goes into. For example, a
            // target ending in "/pics/a.txt" gives the URI ending in "/pics".
            String dstPath = PathUtils2.getParentPath(toPath);
            DriveItemInfo myItem = getCacheItem();
            DriveItemInfo dstParentItem = (DriveItemInfo) cacheManager.getFile(dstPath);
            // This entry is only checked for presence; the request does not use it.
            DriveItemInfo srcParentItem = (DriveItemInfo) cacheManager.getFile(PathUtils2.getParentPath(uri));
            if (dstParentItem == null || myItem == null || srcParentItem == null || "folder:shared-with-me".equals(myItem.entryId3) || "folder:shared-with-me".equals(dstParentItem.entryId3)) {
                LogUtil.logErrorForce("OneDriveFile", "move : fail to get cache");
                return false;
            }

            String url = OneDriveService.itemUrl(cacheItem.driveId, myItem.entryId3);
            JSONObject param = new JSONObject();
            param.put("name", myItem.name);
            JSONObject parentRef = (new JSONObject()).put("id", dstParentItem.entryId3);
            param.put("parentReference", parentRef);

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            headers.put("Content-Type", "application/json");

            HttpClient.Response2 httpResponse2 = HttpClient.patch(url, headers, param.toString().getBytes("UTF-8"));
            JSONObject ret = httpResponse2.toJson();
            int responseCode = httpResponse2.statusCode;
            if (responseCode == 200 || responseCode == 201) {
                if (ret == null) {
                    LogUtil.logErrorForce("OneDriveFile", "move failed, ret:" + httpResponse2.statusCode);
                    return false;
                }

                // The cache entry is rewritten to sit under the target folder as the relative
                // path of dstPath plus name, joined by exactly one '/'.
                myItem.parentId = dstParentItem.entryId;
                // The file name comes from the current uri, so the rewritten cache path keeps the
                // existing name under the new folder.
                String fileName = PathUtils2.getName(uri);
                String newPath = dstPath.endsWith("/") ? dstPath + fileName : dstPath + "/" + fileName;
                myItem.path = PathUtils2.getRelativePath(newPath);
                myItem.parentId = dstParentItem.entryId;
                cacheManager.updateFile(myItem);
            } else {
                LogUtil.logErrorForce("OneDriveFile", "move failed, ret:" + httpResponse2.statusCode);
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Converts one item JSON object from the service into a new DriveItemInfo. Server fields are
     * copied from this object's own entry. When "remoteItem" is present, all remaining fields are
     * read from that nested object instead. The path is parentPath plus the name, joined by
     * exactly one '/'; for example, "/docs" and "a.txt" give "/docs/a.txt". A bad date or
     * thumbnail is logged and leaves the default value. A missing id or name, or a missing size on
     * a file, makes the whole method return null.
     */
    private DriveItemInfo toCacheItem(JSONObject jsonObject, String parentPath) {
        try {
            DriveItemInfo item;
            item = new DriveItemInfo();
            if (this.cacheItem != null) {
                item.serverId = this.cacheItem.serverId;
                item.serverPath = this.cacheItem.serverPath;
            }

            if (jsonObject.has("remoteItem"))
                jsonObject = jsonObject.getJSONObject("remoteItem");

            item.entryId3 = (String) jsonObject.get("id");
            if (jsonObject.has("parentReference")) {
                item.driveId = jsonObject.getJSONObject("parentReference").getString("driveId");
            }
            // Folders always get size 0; only files read "size".
            if (jsonObject.has("folder")) {
                item.isDir = 1;
                item.size = 0;
            } else
                item.isDir = 0;

            if (item.isDir == 0)
                item.size = jsonObject.getLong("size");
            String fileName = (String) jsonObject.get("name");
            item.path = parentPath.endsWith("/") ? parentPath + fileName : parentPath + "/" + fileName;

            if (jsonObject.has("@microsoft.graph.downloadUrl")) {
                item.downloadUrl = jsonObject.getString("@microsoft.graph.downloadUrl");
            }
            try {
                // SimpleDateFormat.parse(String) stops where the pattern ends. Fractional seconds
                // or a zone suffix are ignored, and the time is read as UTC.
                String mtime = (String) jsonObject.get("lastModifiedDateTime");
                item.modifiedTime = dateFormat.parse(mtime).getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Only the "small" URL of the first thumbnail set is kept. Any parsing problem
                // here leaves thumbUrl unset.
                if (jsonObject.has("thumbnails")) {
                    JSONArray thumbs = (JSONArray) jsonObject.get("thumbnails");
                    if (thumbs.length() > 0) {
                        JSONObject thumb = thumbs.getJSONObject(0);
                        if (thumb != null && thumb.has("small")) {
                            JSONObject small = thumb.getJSONObject("small");
                            item.thumbUrl = small.getString("url");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * For example, "/a/" becomes "/a". The root "/" is kept as is, so it stays a valid path.
     */
    private String trimTrailingSlash(String path2) {
        if (path2.endsWith("/") && !path2.equals("/")) {
            return path2.substring(0, path2.length() - 1);
        }
        return path2;
    }

    /**
     * Renames the item within its folder by sending a PATCH with only the new name. The request
     * counts as done on 200, 201 or 204, but only if a JSON body without "error" came back. The
     * cached entry then takes its path and modification time from the response, and this.path
     * follows, while uri keeps the old value. Exceptions return false without logging.
     */
    private boolean renameFile(String newPath) {
        try {
            DriveItemInfo item = getCacheItem();
            if (item == null || "folder:shared-with-me".equals(item.entryId3)) {
                LogUtil.logErrorForce("OneDriveFile", "renameFile file to get cache item");
                return false;
            }
            String url = OneDriveService.itemUrl(item.driveId, item.entryId3);

            String access_token = authManager.getAccessToken(accountId);
            if (access_token == null) {
                LogUtil.logErrorForce("OneDriveFile", "rename fail to get token");
                return false;
            }
            // newPath is a full URI, so only its last segment is sent as the new name.
            String fileName = getFileName(newPath);
            JSONObject jsonRet;
            JSONObject param = new JSONObject();
            param.put("name", fileName);

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", "Bearer " + access_token);

            HttpClient.Response2 httpResponse2 = HttpClient.patch(url, headers, param.toString().getBytes("UTF-8"));

            jsonRet = httpResponse2.toJson();
            int responseCode = httpResponse2.statusCode;
            if (responseCode == 200 || responseCode == 201 || responseCode == 204) {
                if (jsonRet == null || jsonRet.has("error")) {
                    LogUtil.logErrorForce("OneDriveFile", "rename failed, ret:" + httpResponse2.statusCode);
                    return false;
                }

                // The parent comes from the relative form of newPath. For example, "/docs/new.txt"
                // gives "/docs/", and with the returned name the cache path becomes
                // "/docs/new.txt".
                CacheEntry newItem = toCacheItem(jsonRet, getParentPath(PathUtils2.getRelativePath(newPath)));
                if (newItem != null) {
                    item.path = newItem.path;
                    item.modifiedTime = newItem.modifiedTime;
                    this.path = newItem.path;
                }
                cacheManager.updateFile(item);
            } else {
                LogUtil.logErrorForce("OneDriveFile", "rename failed, ret:" + httpResponse2.statusCode);
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Fetches the current state of a cached item with a GET by driveId and entryId3, and rebuilds
     * it through toCacheItem under the parent of this.path. The local entryId, parentId, serverId
     * and serverPath are carried over, so that updateFile still matches the same cache row.
     * Returns null when the input is null, no token is issued, the status is not 200, 201 or 204,
     * the body is empty or has "error", or an exception occurs.
     */
    private DriveItemInfo refreshCacheItem(DriveItemInfo localItem) {
        DriveItemInfo newItem = null;
        try {
            if (localItem != null) {
                String url = OneDriveService.itemUrl(localItem.driveId, localItem.entryId3);
                String token = authManager.getAccessToken(accountId);
                if (token == null) {
                    LogUtil.logErrorForce("OneDriveFile", "failed to get the token: updateCacheItem");
                    return null;
                }

                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                HttpClient.Response2 httpResponse2 = HttpClient.get(url, headers);
                JSONObject itemJson = httpResponse2.toJson();
                int responseCode = httpResponse2.statusCode;
                if (responseCode == 200 || responseCode == 201 || responseCode == 204) {
                    if (itemJson == null || itemJson.has("error")) {
                        LogUtil.logErrorForce("OneDriveFile", "updateCacheItem, failed: " + httpResponse2.statusCode);
                        return null;
                    }

                } else {
                    LogUtil.logErrorForce("OneDriveFile", "updateCacheItem, failed: " + httpResponse2.statusCode);
                    return null;
                }

                newItem = toCacheItem(itemJson, getParentPath(path));
                if (newItem != null) {
                    newItem.entryId = localItem.entryId;
                    newItem.parentId = localItem.parentId;
                    newItem.serverId = localItem.serverId;
                    newItem.serverPath = localItem.serverPath;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newItem;
    }

    @Override
    public String getPath2() {
        // The server thumbnail comes first. Images without one fall back to a URL from the local
        // stream server, but only once FooApp.streamServerPort is nonzero.
        CacheEntry item = getCacheItem();
        // A missing cache entry is handled like an entry without a thumbnail. When neither the
        // thumbnail nor the fallback applies, the result is null.
        String thumb = (item != null) ? item.thumbUrl : null;
        if (thumb == null && FileTypes.isImageFile(uri) && FooApp.streamServerPort != 0) {
            thumb = FileStreamServer.buildUrl(uri, FooApp.streamServerPort, true);
        }
        return thumb;
    }

    @Override
    public String getLocation() {
        return uri;
    }

    @Override
    public String toUrl() {
        return getLocation();
    }

    /**
     * An item that cannot be resolved counts as a directory, and so does an uncached root.
     */
    @Override
    public boolean isDirectory2() {
        CacheEntry item = getCacheItem();
        if (item == null || item.isDir == 1)
            return true;
        return false;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    /**
     * Gives 0 for unresolved items and for folders, since toCacheItem stores size 0 for folders.
     */
    @Override
    public long getSize() {
        DriveItemInfo item = getCacheItem();
        return item != null ? item.size : 0;
    }

    @Override
    public boolean loadDir() {
        return reload();
    }

    /**
     * Despite its name, this creates this path as a folder on the server unless it already
     * resolves. The root is always treated as present. A resolvable entry, even one found by
     * listing the parent, returns true with no request. Otherwise the parent must be cached and
     * must not be the shared-with-me folder, and a token must be issued. A POST to the parent's
     * children URL then sends the name, an empty "folder" facet and the conflict behavior
     * "rename".
     */
    @Override
    public boolean reload() {
        if (path.equals("/")) {
            return true;
        }

        String strippedPath = trimTrailingSlash(path);
        try {
            if (loadFromCache()) {
                return true;
            }

            DriveItemInfo parentItem = (DriveItemInfo) cacheManager.getFile(PathUtils2.getParentPath(uri));
            if (parentItem == null) {
                return false;
            }

            String token = authManager.getAccessToken(accountId);
            if (token == null) {
                LogUtil.logErrorForce("OneDriveFile", "failed to get the token: internalCreate");
                return false;
            }

            if ("folder:shared-with-me".equals(parentItem.entryId3))
                return false;
            String parentPath2 = PathUtils2.getParentPath(strippedPath);
            // isRoot is true only when the new folder's parent path equals "/", which picks the
            // root form of the children URL.
            boolean isRoot = parentPath2 != null && parentPath2.equals("/");
            String url = OneDriveService.childrenUrl(parentItem.driveId, parentItem.entryId3, isRoot);
            String newName = getFileName(strippedPath);

            JSONObject param = new JSONObject();
            param.put("name", newName);
            param.put("folder", new JSONObject());
            param.put("@microsoft.graph.conflictBehavior", "rename");

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            headers.put("Content-Type", "application/json");

            HttpClient.Response2 httpResponse2 = HttpClient.post(url, headers, param.toString().getBytes("UTF-8"));

            JSONObject response = httpResponse2.toJson();
            int responseCode = httpResponse2.statusCode;
            if (responseCode == 200 || responseCode == 201) {
                // A 200 or 201 whose body is missing or has "error" still returns true, but
                // nothing is cached.
                if (response == null || response.has("error")) {
                    LogUtil.logErrorForce("OneDriveFile", "create return error response");
                    return true;
                }

                // The cached path is then set to the requested path, not built from the name in
                // the response.
                DriveItemInfo info = toCacheItem(response, parentPath2);
                info.parentId = parentItem.entryId;
                info.serverId = parentItem.serverId;
                info.path = strippedPath;
                cacheManager.addFile(info);
            } else {
                LogUtil.logErrorForce("OneDriveFile", "create failed, ret:" + httpResponse2.statusCode);
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * If the parent URIs differ, the call becomes a move; otherwise it is a rename in place. For
     * example, ".../docs/a.txt" to ".../docs/b.txt" renames, while ".../docs/a.txt" to
     * ".../pics/a.txt" moves. objectsEqual also treats two null parents as equal.
     */
    @Override
    public boolean rename(String newPath) {
        try {
            boolean ret = false;
            if (!AndroidUtils.objectsEqual(PathUtils2.getParentPath(uri), PathUtils2.getParentPath(newPath)))
                ret = moveFile(newPath);
            else
                ret = renameFile(newPath);
            return ret;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void setLastModified(long timestamp) {

    }

    /**
     * The value overrides the name that getTitle2 reports; it is not sent to the server.
     */
    @Override
    public void setTitle(String title) {
        displayName = title;
    }

    /**
     * Returns a drawable resource id for the OneDrive icon, not a media kind.
     */
    @Override
    public int getMediaType() {
        return R.drawable.home_onedrive;
    }

    /**
     * Starts a server-side copy of this item into destParent with a POST to the copy URL, sending
     * the destination id and the cached name. A token is requested before the checks: destParent
     * must be a OneDriveFile of the same account, both cache entries must resolve, and the
     * destination must not be the shared-with-me folder. Status 200, 202 or 204 returns true. No
     * cache entry is added, so the copy appears only after the destination is listed again.
     */
    @Override
    public boolean matchesChild(FileItem2 destParent) {
        try {
            String access_token = authManager.getAccessToken(accountId);
            if (access_token == null) {
                LogUtil.logErrorForce("OneDriveFile", "copy fail to get token");
                return false;
            }

            if (!(destParent instanceof OneDriveFile) || !accountId.equals(((OneDriveFile) destParent).getAccountId())) {
                return false;
            }

            DriveItemInfo copyItem = getCacheItem();
            // For a OneDriveFile, getIdentifier returns its uri, which is the cache key.
            DriveItemInfo destItem = (DriveItemInfo) cacheManager.getFile(destParent.getIdentifier());
            if (destItem == null || copyItem == null || "folder:shared-with-me".equals(destItem.entryId3)) {
                LogUtil.logErrorForce("OneDriveFile", "copy failed destParentCache or myCache is null");
                return false;
            }

            String url = OneDriveService.itemCopyUrl(copyItem.driveId, copyItem.entryId3);

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + access_token);
            headers.put("Content-Type", "application/json");
            JSONObject param = new JSONObject();
            JSONObject parentRef = (new JSONObject()).put("id", destItem.entryId3);
            param.put("parentReference", parentRef);
            param.put("name", copyItem.name);

            HttpClient.Response2 httpResponse2 = HttpClient.post(url, headers, param.toString().getBytes("UTF-8"));
            int responseCode = httpResponse2.statusCode;
            if (responseCode == 200 || responseCode == 202 || responseCode == 204) {

            } else {
                LogUtil.logErrorForce("OneDriveFile", "copy failed, ret:" + httpResponse2.statusCode);
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Gives milliseconds since the epoch as parsed in UTC by toCacheItem, or 0 when the item is
     * unresolved. For the synthetic shared folder, this is the listing time after a paged listing
     * and 0 after an unpaged one.
     */
    @Override
    public long getLastModified() {
        CacheEntry item = getCacheItem();
        if (item != null)
            return item.modifiedTime;
        return 0;
    }

    /**
     * Starts a zero-length upload to this path by opening the output stream without parameters
     * (fileLength 0, so the single PUT path), then closes it at once. It returns false only when
     * the stream cannot be opened; an IOException on close still gives true.
     */
    @Override
    public boolean loadMetadata() {
        try {
            OutputStream os = openOutputStream2(null);
            if (os == null)
                return false;
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * matchesChild uses this to allow copies only within one account.
     */
    public String getAccountId() {
        return accountId;
    }

    @Override
    public List list(FileFilter filter, TypedMap ps) {
        try {
            DriveItemInfo item = getCacheItem();
            boolean isRoot = path.equals("/");

            boolean isSharedWithMe = false;
            // This match ignores case, unlike the equals checks elsewhere in the class.
            if (item != null && "folder:shared-with-me".equalsIgnoreCase(item.entryId3))
                isSharedWithMe = true;

            // The placeholder has no driveId. The root gets parentId 0 and the server id "root".
            // Other folders link to their parent's entryId only if the parent is cached. The entry
            // is read back by uri, so item holds what addFile stored.
            if (item == null) {
                item = new DriveItemInfo();
                item.serverPath = PathUtils2.getServerPath(uri);
                item.path = path;
                item.isDir = 1;
                if (isRoot) {
                    item.parentId = 0;
                    item.entryId3 = "root";
                } else {
                    CacheEntry parentItem = cacheManager.getFile(PathUtils2.getParentPath(uri));
                    if (parentItem != null)
                        item.parentId = parentItem.entryId;
                }
                cacheManager.addFile(item);
                this.cacheItem = (DriveItemInfo) cacheManager.getFile(uri);
                item = this.cacheItem;
            }

            // An empty or null cached result falls through to the network request.
            if (ps != null && ps.containsKey("listCache") && ps.getBoolean("listCache")) {
                List cacheList = listFromCache(filter, ps);
                if (cacheList != null && !cacheList.isEmpty()) {
                    return cacheList;
                }
            }

            String itemId = getItemId();
            // Thumbnails are expanded so that toCacheItem can fill thumbUrl from the same
            // response.
            String url = OneDriveService.childrenUrl(item.driveId, itemId, isRoot) + "?$expand=thumbnails";
            if (isSharedWithMe) {
                // The shared-with-me folder replaces the whole URL, including the thumbnail
                // expansion.
                url = OneDriveService.sharedWithMeUrl();
            }

            // paged listing: one request per call, the next link is kept in ps
            boolean pageResult = false;
            int limit = 0;
            int offset = 0;
            ArrayList fileCache = null;
            String nextLink = null;
            // Paging is active only when both keys are present and limit is above 0.
            // "total_entries" collects the items of every page until the last one, and "next_link"
            // holds the continuation. Offset 0 drops any stored link, so the listing restarts from
            // the first page. For example, the call at offset 0 requests the base URL and stores
            // the returned next link, and the next call with a non-zero offset requests that
            // stored link.
            if (ps != null && ps.containsKey("limit") && ps.containsKey("offset")) {
                limit = (Integer) ps.get("limit");
                offset = (Integer) ps.get("offset");
                if (limit > 0) {
                    pageResult = true;
                    if (!ps.containsKey("total_entries")) {
                        ps.putValue("total_entries", new ArrayList());
                    }
                    fileCache = (ArrayList) ps.get("total_entries");
                    if (offset == 0) {
                        ps.remove("next_link");
                    }
                    if (ps.containsKey("next_link")) {
                        nextLink = (String) ps.get("next_link");
                    }
                    if (nextLink != null) {
                        url = nextLink;
                        // Cleared here so that after the loop it is non-null only when the page
                        // just fetched had a continuation.
                        nextLink = null;
                    }
                }

            }

            boolean listForCountTask = false;
            if (ps != null) {
                // Count-only listings skip syncChildren, so they never change the cache.
                listForCountTask = ps.getBooleanOr("byCountTask", false);
            }

            ArrayList cacheList = null;
            cacheList = new ArrayList();
            do {
                String access_token = authManager.getAccessToken(accountId);
                JSONObject jsonret = null;
                if (access_token == null) {
                    LogUtil.logErrorForce("OneDriveFile", "fail to get token : list");
                    return null;
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + access_token);
                HttpClient.Response2 httpResponse2 = HttpClient.get(url, headers);
                jsonret = httpResponse2.toJson();

                int responseCode = httpResponse2.statusCode;
                // On 401 the account is removed from authManager and a fresh token is requested.
                // The same URL is retried once, and if the status is still 400 or higher the
                // listing gives up.
                if (responseCode == 401) {
                    authManager.removeAccount(accountId);

                    access_token = authManager.getAccessToken(accountId);
                    headers.put("Authorization", "Bearer " + access_token);
                    HttpClient.Response2 httpResponse22 = HttpClient.get(url, headers);
                    jsonret = httpResponse22.toJson();

                    responseCode = httpResponse22.statusCode;
                    if (responseCode >= 400) {
                        LogUtil.logErrorForce("OneDriveFile", "list still error, ret:" + responseCode);
                        return null;
                    }
                } else if (responseCode >= 400) {
                    LogUtil.logErrorForce("OneDriveFile", "list error, ret:" + responseCode);
                    return null;
                }

                if (jsonret == null) {
                    LogUtil.logErrorForce("OneDriveFile", "list ret null");
                    return null;
                }

                if (jsonret.has("@odata.nextLink")) {
                    url = (String) jsonret.get("@odata.nextLink");
                    if (pageResult) {
                        ps.putValue("next_link", url);
                    }
                    nextLink = url;
                } else {
                    url = null;
                }

                if (!jsonret.has("value")) {
                    LogUtil.logErrorForce("OneDriveFile", "list no data");
                    return null;
                }

                // Each child path is this.path plus the child's name. Elements that toCacheItem
                // cannot convert are skipped.
                JSONArray fileArray = (JSONArray) jsonret.get("value");
                for (int i = 0; i < fileArray.length(); i++) {
                    JSONObject fileJson = (JSONObject) fileArray.get(i);
                    DriveItemInfo newItem = toCacheItem(fileJson, path);
                    if (newItem != null) {
                        // Children inherit server fields from this folder. parentId takes the
                        // cache entryId, and parentEntryId takes the server id.
                        if (item != null) {
                            newItem.serverId = item.serverId;
                            newItem.serverPath = item.serverPath;
                            newItem.parentId = item.entryId;
                            newItem.parentEntryId = item.entryId3;
                        }
                        cacheList.add(newItem);
                        if (pageResult) {
                            fileCache.add(newItem);
                        }
                    }
                }
            } while (url != null && !pageResult);

            // Middle pages return only their own items and do not sync. On the last page, the root
            // gets the synthetic folder, the accumulated items of all pages are synced, the paging
            // keys are removed and loadFinished is set.
            if (pageResult) {
                if (nextLink == null) {
                    if (isRoot) {
                        DriveItemInfo d = new DriveItemInfo();
                        d.parentId = item.entryId;
                        d.serverId = item.serverId;
                        d.serverPath = item.serverPath;
                        // At the root, path is "/", so the synthetic entry's path becomes "/Shared
                        // with me".
                        d.path = path + "Shared with me";
                        d.isDir = 1;
                        d.entryId3 = "folder:shared-with-me";
                        d.modifiedTime = System.currentTimeMillis();
                        d.isSharedWithMe = true;
                        cacheList.add(d);
                        fileCache.add(d);
                    }

                    if (!listForCountTask)
                        cacheManager.syncChildren(item, fileCache);
                    fileCache.clear();
                    ps.remove("total_entries");
                    ps.remove("next_link");
                    ps.putValue("loadFinished", true);
                }

            } else {
                // The unpaged path syncs the full child list after all pages were followed. Here
                // the synthetic folder gets no modification time.
                if (isRoot) {
                    DriveItemInfo d = new DriveItemInfo();
                    d.parentId = item.entryId;
                    d.serverId = item.serverId;
                    d.serverPath = item.serverPath;
                    d.path = path + "Shared with me";
                    d.isDir = 1;
                    d.entryId3 = "folder:shared-with-me";
                    d.isSharedWithMe = true;
                    cacheList.add(d);
                    if (fileCache != null)
                        fileCache.add(d);
                }

                if (!listForCountTask)
                    cacheManager.syncChildren(item, cacheList);
            }

            // Each entry's path is rebuilt into a full URI, and the entry is passed in so the new
            // object needs no lookup.
            ArrayList ret = new ArrayList();
            for (CacheEntry cacheEntry : (ArrayList<CacheEntry>) cacheList) {
                String newURI = PathUtils2.buildPath("oneDrive", accountId, cacheEntry.path);
                OneDriveFile f = new OneDriveFile(newURI, (DriveItemInfo) cacheEntry);
                if (filter != null) {
                    if (filter.accept(f))
                        ret.add(f);
                } else
                    ret.add(f);
            }

            return ret;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Deletes the item on the server, then removes its cache entry. The item must resolve and must
     * not be the shared-with-me folder, and a token must be issued. Only 200 or 204 counts as
     * deleted. Any other status or an exception returns false and leaves the cache unchanged.
     */
    @Override
    public boolean delete3(DeleteCallback ddeleteCallback) {
        try {
            DriveItemInfo item = getCacheItem();
            if (item == null || "folder:shared-with-me".equals(item.entryId3)) {
                LogUtil.logErrorForce("OneDriveFile", "fail to get cache item : delete");
                return false;
            }
            String access_token = authManager.getAccessToken(accountId);
            if (access_token == null) {
                LogUtil.logErrorForce("OneDriveFile", "delete : fail to get token");
                return false;
            }
            // getCacheItem returns the memoized entry here, the same one checked above.
            item = getCacheItem();
            String url = OneDriveService.itemUrl(item.driveId, item.entryId3);

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + access_token);

            int responseCode = HttpClient.sendDelete(url, headers);
            if (responseCode == 200 || responseCode == 204) {

            } else {
                LogUtil.logErrorForce("OneDriveFile", "delete failed, ret:" + responseCode);
                return false;
            }
            cacheManager.deleteFile(item);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * True whenever the entry can be resolved, which may list the parent folder over the network.
     */
    @Override
    public boolean loadFromCache() {
        CacheEntry item = getCacheItem();
        if (item != null)
            return true;
        return false;
    }

    @Override
    public String getIdentifier() {
        return uri;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    /**
     * For example, accountId "u1" and path "/docs/a.txt" give "/u1@oneDrive/docs/a.txt".
     */
    @Override
    public String getDisplayPath() {
        return "/" + accountId + "@oneDrive" + path;
    }

    /**
     * Returns a stream whose bytes a background thread uploads to this path. The caller writes to
     * UploadOutputStream, which is connected to a pipe that the thread reads and sends with a PUT.
     * Files declared larger than 4 MiB first open an upload session and send the PUT to the
     * returned uploadUrl without the Authorization header. After a 200 or 201 response, the cache
     * entry is refreshed, or created from the response, and the outcome is passed to
     * out.setResult. A null return means no token, a shared-with-me parent, a pipe failure, a
     * failed session request or an exception.
     */
    @Override
    public OutputStream openOutputStream2(TypedMap ps) {
        try {
            String token = authManager.getAccessToken(accountId);
            if (token == null) {
                LogUtil.logErrorForce("OneDriveFile", "getFileOutputStream, fail to get the token");
                return null;
            }
            // This.path itself is rewritten; for example, "/docs/a.txt/" becomes "/docs/a.txt".
            path = trimTrailingSlash(path);
            String fileName = getFileName(path);
            boolean uploadLargeFile = false;
            DriveItemInfo myItem = getCacheItem();
            String url;
            DriveItemInfo parentItem = (DriveItemInfo) cacheManager.getFile(PathUtils2.getParentPath(uri));
            if (parentItem != null && "folder:shared-with-me".equals(parentItem.entryId3)) {
                return null;
            }
            // With a cached parent, the URL addresses the parent id plus the file name. Without
            // one, it falls back to this item's own ids if cached, then to the path.
            if (parentItem == null) {
                url = OneDriveService.contentUrl(myItem != null ? myItem.driveId : null, myItem != null ? myItem.entryId3 : null, path);
            } else {
                url = OneDriveService.contentUrlAt(parentItem.driveId, parentItem.entryId3, fileName);
            }

            int fileLength = 0;
            if (ps != null) {
                fileLength = ps.getIntOr("fileLength", 0);
            }

            int code = FileTypes.getTypeCode(fileName);
            if (code != -1) {
                FileTypes.getMimeTypeOfCode(code);
            }

            // The limit is 4 * 1024 * 1024 = 4194304 bytes. A file of exactly that size, or a
            // missing length (0), uses the single PUT.
            if (fileLength > 4 * 1024 * 1024) {
                uploadLargeFile = true;
            }

            UploadOutputStream out = new UploadOutputStream();
            final FastPipedInputStream pipeIn = new FastPipedInputStream();
            try {
                // The pipe is connected before the thread starts, so the thread can read whatever
                // the caller writes into out.
                pipeIn.connect(out);
            } catch (IOException e) {
                LogUtil.logErrorForce("OneDriveFile", "getOutputStream fail to create pipe stream");
                return null;
            }

            // large files go through an upload session
            if (uploadLargeFile) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                headers.put("Content-Type", "application/json");
                JSONObject item = new JSONObject();
                JSONObject uploadSessionInfoJson = new JSONObject();
                uploadSessionInfoJson.put("name", fileName);
                uploadSessionInfoJson.put("@microsoft.graph.conflictBehavior", "fail");
                uploadSessionInfoJson.put("item", uploadSessionInfoJson);

                HttpClient.Response2 httpResponse2 = HttpClient.post(OneDriveService.uploadSessionUrl(myItem != null ? myItem.driveId : null, myItem != null ? myItem.entryId3 : null, path), headers, item.toString().getBytes("UTF-8"));
                // Only 200 is accepted when the session is created. Any other status aborts before
                // a stream is returned.
                if (httpResponse2.statusCode == 200) {
                    item = httpResponse2.toJson();
                    if (!item.has("uploadUrl")) {
                        LogUtil.logError("OneDriveFile", "failed to get the upload url");
                        return null;
                    }

                    url = item.getString("uploadUrl");
                    LogUtil.logDebug("OneDriveFile", "get the upload url");
                } else {
                    LogUtil.logErrorForce("OneDriveFile", "upload init request failed, ret:" + httpResponse2.statusCode);
                    return null;
                }
            }

            // These copies are final so that the anonymous thread can capture them.
            final boolean sessionUpload = uploadLargeFile;
            final int contentLength = fileLength;
            final String uploadUrl = url;
            Thread t = new Thread() {
                @Override
                public void run() {
                    HttpClient.Response2 response = null;
                    boolean success = false;
                    try {
                        Map<String, String> headers = new HashMap<>();
                        if (!sessionUpload) {
                            headers.put("Authorization", "Bearer " + token);
                        }
                        headers.put("Content-Type", "application/octet-stream");
                        // The declared fileLength is sent as Content-Length and also bounds the
                        // BodyStream read from the pipe.
                        headers.put("Content-Length", "" + contentLength);
                        BodyStream fbs = new BodyStream(pipeIn, contentLength);
                        response = HttpClient.putStream(uploadUrl, headers, fbs);
                        int responseCode = response.statusCode;
                        if (responseCode == 200 || responseCode == 201) {
                            success = true;
                        }
                    } catch (Exception e) {
                        LogUtil.logErrorForce("OneDriveFile", "media upload exception:" + e.toString());
                        e.printStackTrace();
                    }

                    if (success) {
                        try {
                            // An existing entry is refreshed with a GET. A new file is built from
                            // the PUT response under the parent of this.path, linked to the parent
                            // entry when it is cached, and given this.path as its path.
                            DriveItemInfo item = getCacheItem();
                            if (item != null) {
                                item = refreshCacheItem(item);
                                cacheManager.updateFile(item);
                            } else {
                                String parentPath = PathUtils2.getParentPath(path);
                                CacheEntry parentItem = (DriveItemInfo) cacheManager.getFile(PathUtils2.getParentPath(uri));
                                CacheEntry newItem = toCacheItem(response.toJson(), parentPath);
                                if (parentItem != null) {
                                    newItem.parentId = parentItem.entryId;
                                    newItem.serverId = parentItem.serverId;
                                }
                                newItem.path = path;
                                cacheManager.addFile(newItem);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The result is set before the pipe is closed.
                    out.setResult(success);
                    try {
                        pipeIn.close();
                    } catch (Exception e3) {
                    }
                }
            };

            // The stream gets the worker thread and the pipe before the thread starts.
            out.setTask(t, pipeIn);
            t.start();
            return out;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public InputStream openInputStream3(TypedMap ps) {
        try {
            DriveItemInfo item = getCacheItem();
            if (item == null || item.isDir != 0 || item.downloadUrl == null) {
                LogUtil.logErrorForce("OneDriveFile", "getInputStream : fail to get cache");
                return null;
            }

            String url = item.downloadUrl;
            String access_token = authManager.getAccessToken(accountId);
            if (access_token == null) {
                LogUtil.logErrorForce("OneDriveFile", "getInputStream : fail to get token");
                return null;
            }

            long offset = 0;
            if (ps != null) {
                offset = ps.getIntOr("offset", 0);
            }

            Map<String, String> headers = new HashMap<>();
            if (offset != 0) {
                headers.put("Range", "bytes=" + offset + "-");
            }
            headers.put("Authorization", "Bearer " + access_token);

            HttpClient.Response2 httpResponse2 = HttpClient.getWithKeepAlive(url, headers);
            if (httpResponse2 == null || httpResponse2.statusCode < 200 || httpResponse2.statusCode >= 300) {
                int responseCode = httpResponse2.statusCode;
                LogUtil.logErrorForce("OneDriveFile", "getInputStream ret:" + responseCode);
                return null;
            }

            if (httpResponse2.stream != null) {
                return httpResponse2.stream;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return null;
    }

    /**
     * Always 0; the cached time is returned by getLastModified.
     */
    @Override
    public long getModifiedTime() {
        return 0;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    /**
     * A title set through setTitle comes first. Otherwise the last segment of path is returned,
     * which is null for the root.
     */
    @Override
    public String getTitle2() {
        if (displayName != null)
            return displayName;
        return getFileName(path);
    }

}
