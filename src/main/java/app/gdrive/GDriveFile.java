/*
 * Represents one path in a cloud drive account as a NetdiskFile and turns its file operations into
 * Drive v2 REST calls. Each instance splits its full path into an account id and a relative path,
 * and resolves the Drive id through a DriveEntry kept in the shared CacheManager. getCacheItem
 * fills that entry lazily and lists the parent folder when the path is unknown. list pages through
 * folder contents, turns each JSON item into an entry with parseCacheItem and syncs the children
 * into the cache, while rename, copy, delete and create change the remote file and then update the
 * cached entry. openOutputStream2 returns a piped stream whose bytes a background thread uploads
 * in one media PUT or in confirmed chunks of a resumable session, and each request carries a
 * bearer token from GDriveAuth.refreshAccessToken for the account.
 */
package app.gdrive;

import app.util2.AndroidUtils;
import com.galnono.android.dlpluginutils.FastPipedInputStream;
import com.galnono.android.dlpluginutils.UploadOutputStream;
import com.galnono.android.FooApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.util2.ArrayUtils;
import app.util2.FileTypes;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.TypedMap;

import app.item.DeleteCallback;
import app.item.FileItem2;
import app.item.NetdiskFile;
import app.item.RemoteException2;

import app.filecache.CacheEntry;
import app.filecache.CacheManager;

import file.filter.FileFilter;

import app.http.BodyStream;
import app.http.HttpClient;
import app.http.HttpClient.Response2;

import app.httpserver.FileStreamServer;

import org.json.JSONArray;
import org.json.JSONObject;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Instances hold no remote data beyond the optional cacheItem and look everything else up per
 * call, so two instances for the same path share state only through CacheManager.
 */
public class GDriveFile extends NetdiskFile {
    
    /**
     * fullPath is the account-qualified path used as the CacheManager key and returned by
     * getIdentifier and getLocation.
     */
    protected String fullPath = null;
    /**
     * path is relative to the account root, where "/" is the root folder; rename and
     * openOutputStream2 rewrite it, while fullPath keeps its constructor value.
     */
    protected String path = null;
    protected String accountId = null;
    private GDriveAuth tokenManager = null;
    /**
     * The constructor sets this formatter to UTC, so modifiedDate strings from the API are read as
     * UTC times.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * When set, nameOverride replaces the title from getTitle2; it changes only what this instance
     * reports, not the remote name.
     */
    protected String nameOverride = null;
    private final int TYPE_NONE = 0;
    private final int TYPE_FILE = 1;
    private final int TYPE_FOLDER = 2;
    private final int TYPE_LINK = 3;
    private CacheManager cacheManager = null;

    /**
     * Memoized cache entry for this path. list hands it in for each child so the child needs no
     * lookup, and getCacheItem, list, rename and upload read or change it.
     */
    private DriveEntry cacheItem;


    public GDriveFile(String fullPath) {
        this(fullPath, null);
    }

    /**
     * Only derives the account id and relative path through PathUtils2 and takes the singletons;
     * no network call happens until a method needs the entry.
     */
    public GDriveFile(String fullPath, DriveEntry cacheItem) {
        this.fullPath = fullPath;
        path = PathUtils2.getRelativePath(fullPath);
        accountId = PathUtils2.getUser(fullPath);
        tokenManager = GDriveAuth.getInstance();
        this.cacheItem = cacheItem;
        cacheManager = CacheManager.getInstance();
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }


    /**
     * Sends buffer[offset, offset+size) as bytes putFrom..putFrom+size-1 of a resumable session
     * and maps the reply to a code for resumableUpload: 0 for 200/201 (upload complete), 1 for 308
     * (chunk accepted, more expected), 2 for any other status below 500 (stop, no retry) and 3 for
     * 5xx or an exception (retry).
     */
    private int uploadChunk(String url, String token, long putFrom, int size, long totalSize, byte[] buffer, int offset) {
        try {


            Map<String,String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);

            // The Content-Range end is inclusive, hence the -1; for putFrom 10485760, size 1048576
            // and total 12000000 the header reads "bytes 10485760-11534335/12000000".
            headers.put("Content-Range", "bytes " + putFrom + "-" + (putFrom + size - 1) + "/" + totalSize);

            Response2 response=HttpClient.putRange(url, headers, buffer, offset, size);

            int responseCode = response.statusCode;
            if (responseCode == 200 || responseCode == 201) {
                return 0;
            } else if (responseCode == 308) {
                return 1;
            } else if (responseCode < 500) {
                //auth error, quota error .....
                return 2;
            } else {
                //server error, retry
                return 3;
            }
        } catch (Exception e) {
            LogUtil.logErrorForce("GDriveFile", "resume upload, execetpion:" + e.toString());
            e.printStackTrace();
        }

        // An exception while sending is treated like a server error, so the caller counts it as a
        // failed try and retries.
        return 3;
    }

    /**
     * Finds the entry in three steps: the memoized field, then CacheManager under fullPath, then a
     * listing of the parent folder, which stores all its children in the cache, followed by a
     * second lookup. An uncached root, a path without a parent, or any exception gives null.
     */
    private DriveEntry getCacheItem ()
    {
        try {
            if (cacheItem != null){
                return cacheItem;
            }

            cacheItem = (DriveEntry) cacheManager.getFile(fullPath);
            if (cacheItem != null)
                return cacheItem;

            // getParentPath returns null for "/" and for a path without a slash, and then no
            // parent can be listed.
            if (getParentPath(path) == null)
                return null;

            // The parent's list call runs its own getCacheItem, so an uncached ancestor chain is
            // resolved by listing upward until a cached folder or the root is reached.
            new GDriveFile(PathUtils2.getParentPath(fullPath)).list(null, null);
            cacheItem = (DriveEntry) cacheManager.getFile(fullPath);
            return cacheItem;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the Drive id of this path's own entry, or "root" at the account root; list puts this
     * id in its "in parents" query to fetch the folder's children. Any failure yields null.
     */
    private String getParentId() {
        try {
            if (path.equals("/"))
                return "root";

            DriveEntry parentEntry = getCacheItem();
            if (parentEntry != null)
                return parentEntry.entryId2;
        } catch (Exception e) {

        }

        return null;

    }

    /**
     * Returns the parent prefix with its trailing slash: "/a/b/" becomes "/a/b", then "/a/"; "/a"
     * gives "/". The argument shadows the field, so callers choose which path is split.
     */
    private String getParentPath(String path) {
        if (path.equals("/"))
            return null;
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);

        int p = path.lastIndexOf('/');
        if (p >= 0)
            return path.substring(0, p + 1);
        return null;
    }

    /**
     * Returns the last path component without slashes: "/a/b/" gives "b", "/a.txt" gives "a.txt",
     * and "/" gives null.
     */
    private String getFileName(String path) {
        if (path.equals("/"))
            return null;
        path = trimTrailingSlash(path);
        int p = path.lastIndexOf('/');
        if (p >= 0)
            return path.substring(p + 1);
        return null;
    }

    /**
     * Sizes the upload buffer from free heap in whole MiB: 30 gives 10 MiB, 15 gives 5 MiB, 1 or
     * less gives 512 KiB, and 2 to 9 give half of it by integer division, so 7 gives 3 MiB.
     * freeMemory counts only the heap already allocated, and any Throwable falls back to 1 MiB.
     */
    private int getChunkSize() {
        try {
            int availMem = (int) (Runtime.getRuntime().freeMemory() / (1024 * 1024));

            if (availMem >= 20) {
                return 10 * 1024 * 1024;
            } else if (availMem >= 10) {
                return 5 * 1024 * 1024;
            }else if (availMem <= 1) 
                return 512 * 1024;
            return 1024 * 1024 * (availMem / 2);

        } catch (Throwable e) {

        }

        return 1024 * 1024;
    }

    private long queryUploadedSize(String url, String token, long totalSize) throws UnsupportedEncodingException {


        Map<String,String> headers = new HashMap<>();

        headers.put("Authorization", "Bearer " + token);

        headers.put("Content-Range", "bytes */" + totalSize);

        Response2 resp=HttpClient.put(url, headers, "".getBytes("UTF-8"));

        int code = resp.statusCode;
        if (code == 200 || code == 201) {
            return totalSize;
        } else if (code == 308) {
            List<String> r = resp.headers.get("Range");

            if (r == null || r.size() == 0) {

                LogUtil.logErrorForce("GDriveFile", "upload file no Range header returned,failed");
                return -1;
            }

            String range = r.get(0);
            //bytes=0-1302344
            int p = range.indexOf('-');
            // Range gives an inclusive end, so "bytes=0-1302344" means 1302345 bytes are stored
            // and the next byte to send is at that offset.
            return Long.parseLong(range.substring(p + 1)) + 1;

        } else if (code >= 500) {
            return -2;
        } else {
            return 0;
        }
    }


    /**
     * Makes sure the remote entry exists. If getCacheItem can resolve it, nothing is sent.
     * Otherwise it POSTs metadata with the title and the parent's Drive id, adding the folder mime
     * type for folders and a kind field on the parent object for files, then caches the parsed
     * result. The root always counts as existing.
     */
    private boolean createRemote(boolean isFolder) {

        if (path.equals("/")){
            return true;
        }

        String destPath=path;
        
        destPath =trimTrailingSlash(destPath);

        try {
            // loadFromCache goes through getCacheItem, which may list the parent folder over the
            // network before any create request is considered.
            if (loadFromCache())
            {
                return true;
            }

            // The parent must already be cached. The listing above adds a cache entry for the
            // folder it lists, so the parent is normally present by now.
            DriveEntry parentEntry = (DriveEntry) cacheManager.getFile(PathUtils2.getParentPath(fullPath));

            if (parentEntry == null)
                return false;

            String token = tokenManager.refreshAccessToken(accountId);
            if (token == null) {

                LogUtil.logErrorForce("GDriveFile", "failed to get the token: internalCreate");
                return false;
            }

            String title = getFileName(destPath);

            JSONObject params = new JSONObject();
            JSONArray parents = new JSONArray();
            JSONObject parentObj = new JSONObject();
            parentObj.put("id", parentEntry.entryId2);
            params.put("title", title);

            if (!isFolder) {
                parentObj.put("kind", "drive#fileLink");
            } else {
                params.put("mimeType", "application/vnd.google-apps.folder");
            }
            parents.put(parentObj);
            params.put("parents", parents);

            String urlstring = "https://www.googleapis.com/drive/v2/files";

            Map<String,String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            headers.put("Content-Type", "application/json");

            Response2 resp=HttpClient.post(urlstring, headers, params.toString().getBytes("UTF-8"));
            JSONObject jobj = resp.toJson();

            int ret = resp.statusCode;
            if (ret != 200 && ret != 201) {

                LogUtil.logErrorForce("GDriveFile", "create failed, ret:" + resp.statusCode);
                return false;
            }

            if (jobj != null && !jobj.has("error")) {
                // parseCacheItem builds the path from parent plus title; it is then set to
                // destPath, and the local parent and server ids are copied from the parent entry
                // before adding.
                DriveEntry item = parseCacheItem(jobj, getParentPath(destPath));
                item.parentId = parentEntry.entryId;
                item.serverId = parentEntry.serverId;
                item.path = destPath;
                cacheManager.addFile(item);
                return true;
            } else {
                LogUtil.logErrorForce("GDriveFile", "create return error response");
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The presence of sharedWithMeDate is the sign that another account shared the item with this
     * one; its value is not read.
     */
    private boolean isSharedWithMe(JSONObject jobj)
    {
        return jobj.has("sharedWithMeDate");
    }
    /**
     * Answers a listing from cached children alone, and only when options carries "listCache". It
     * returns null when the options lack that key or the cache has no children for this folder, so
     * list goes to the network. A paged caller gets loadFinished at once because the whole cached
     * set comes back in one call.
     */
    private List listFromCache(FileFilter filter, TypedMap options)
    {
        if (options == null || !options.containsKey("listCache"))
            return null;

        DriveEntry dir = getCacheItem();


        List<CacheEntry> entries = cacheManager.listChildren(dir);
        if (entries == null)
            return null;

        List ret = new ArrayList<>();
        for (CacheEntry entry : entries) {
            // Each child gets an account-qualified path rebuilt from its relative cache path, and
            // receives its entry directly so it needs no cache lookup of its own.
            String fgdrivePath = PathUtils2.buildPath("googleDrive", accountId, entry.path);
            GDriveFile gf = new GDriveFile(fgdrivePath, (DriveEntry) entry);
            if (filter != null) {
                if (filter.accept(gf))
                    ret.add(gf);
            } else {
                ret.add(gf);
            }
        }

        if (options.containsKey("limit")) {
            options.putValue("loadFinished", true);
        }

        return ret;
    }
    
    /**
     * Uploads the whole body in one PUT that streams length bytes from is; only 200 or 201 count
     * as success, and exceptions are logged and return false.
     */
    private boolean mediaUpload(String url, InputStream is, long length, String token, String mimeType)
    {
        try {

            Map<String,String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            headers.put("Content-Type", mimeType);

            Response2 resp=HttpClient.putStream(url, headers, new BodyStream(is, length));

            int responseCode = resp.statusCode;
            if (responseCode == 200 || responseCode == 201) {
                return true;
            }

        } catch (Exception e) {
            LogUtil.logErrorForce("GDriveFile", "media upload exception:" + e.toString());
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Moves the file without renaming it. It needs cached entries for itself, its current parent
     * and the destination folder, and sends one PUT that removes the old parent id and adds the
     * new one. On success the cached path becomes the destination's relative path plus the current
     * name, so moving "b.txt" into "/x" gives "/x/b.txt".
     */
    private boolean moveRemote(String destPath)
    {
        try {
            String token = tokenManager.refreshAccessToken(accountId);
            if (token == null) {

                LogUtil.logErrorForce("GDriveFile",  "move : fail to get token");
                return false;
            }

            String destParent=PathUtils2.getParentPath(destPath);
            DriveEntry myCache = getCacheItem();
            DriveEntry destParentCache = (DriveEntry) cacheManager.getFile(destParent);
            DriveEntry parentCache = (DriveEntry) cacheManager.getFile(PathUtils2.getParentPath(fullPath));
            if (destParentCache == null || myCache == null || parentCache == null) {
                LogUtil.logErrorForce("GDriveFile", "move : fail to get cache");
                return false;
            }

            String urlstring = "https://www.googleapis.com/drive/v2/files/" + URLEncoder.encode(myCache.entryId2)
                    + "?removeParents=" + parentCache.entryId2 + "&addParents=" + destParentCache.entryId2;

            Map<String,String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            headers.put("Content-Type", "application/json");

            Response2 resp=HttpClient.put(urlstring, headers, null);
            JSONObject jobj = resp.toJson();
            int ret = resp.statusCode;
            if ((ret == 200 || ret == 201)
                    && jobj != null) {
                myCache.parentId = destParentCache.entryId;
                // The destination's relative path gets a trailing slash before the name is
                // appended, so "/x" and "/x/" both give "/x/b.txt".
                String destRel = PathUtils2.getRelativePath(destParent);
                if (!destRel.endsWith("/"))
                    destRel += "/";
                myCache.path =destRel + PathUtils2.getName(fullPath);
                myCache.parentId = destParentCache.entryId;

                cacheManager.updateFile(myCache);
                return true;
            }
            LogUtil.logErrorForce("GDriveFile",  "move failed, ret:" + resp.statusCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Turns one Drive v2 file object into a DriveEntry. It returns null when id, shared, mimeType
     * or title is missing (JSONObject.get throws for absent keys), for map and form documents, and
     * for native documents without exportLinks; list skips such items. Server id and path come
     * from this instance's own cacheItem, which for a listing is the folder being listed.
     */
    private DriveEntry parseCacheItem(JSONObject jobj, String parentPath) {
        try {
            DriveEntry item = new DriveEntry();
            item.entryId2 = (String) jobj.get("id");
            item.sharedByMe = ((Boolean) jobj.get("shared")).booleanValue();
            if (cacheItem != null) {
                item.serverId = cacheItem.serverId;
                item.serverPath = cacheItem.serverPath;
            }

            if (jobj.has("sharedWithMeDate"))
                item.sharedWithMe = true;

            String mimetype;
            // Folders are recognised only by the folder mime type; everything else is a file.
            String type = (String) jobj.get("mimeType");
            if (type != null && type.equals("application/vnd.google-apps.folder"))
            {
                item.isDir = 1;
                item.size = 0;
            }
            else
            {
                item.isDir = 0;
            }

            mimetype = type == null ? "" : type;


            item.urlId = item.entryId2;
            // fileSize arrives as a string; when it is absent or unparsable, as for native
            // documents, size stays -1 to mark it unknown. Folders keep 0.
            if (item != null && item.isDir == 0) {
                item.size = -1;
                try {
                    item.size = Long.parseLong((String) jobj.get("fileSize"));
                } catch (Exception e) {

                }
            }

            String title = (String) jobj.get("title");

            boolean exportFile = false;
            // A non-folder whose mime type starts with application/vnd.google-apps is a native
            // document with no binary content, so it is flagged for export below.
            if (item.isDir == 0 && mimetype.startsWith("application/vnd.google-apps")) {
                // Joins parent and title with exactly one slash: "/" and "a" give "/a", "/f" and
                // "a" give "/f/a".
                item.path = parentPath.endsWith("/") ? (parentPath + title) : (parentPath + "/" + title);
                // 272 is 0x110, which includes the 0x100 bit; openInputStream3 tests that bit to
                // download from webContentUrl, the export link, instead of url, and to skip the
                // Range header.
                item.present = 272;
                exportFile = true;
            } else {
                item.path = parentPath.endsWith("/") ? (parentPath + title) : (parentPath + "/" + title);
            }


            // The alt=media URL returns the file bytes; openInputStream3 uses it for every file
            // without the 0x100 bit.
            item.url="https://www.googleapis.com/drive/v2/files/" + URLEncoder.encode(item.entryId2) + "?alt=media";

            try {
                // The pattern stops at the seconds, so fractional seconds and the zone suffix are
                // not read, and the time is taken as UTC. A missing or
                // malformed date leaves modifiedTime at its initial value.
                item.modifiedTime = dateFormat.parse((String) jobj.get("modifiedDate")).getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                if (jobj.has("etag"))
                    item.etag = (String) jobj.get("etag");

                if (jobj.has("webContentLink"))
                    item.webContentUrl = (String) jobj.get("webContentLink");

                if (jobj.has("thumbnailLink"))
                    item.thumbUrl = (String) jobj.get("thumbnailLink");

                if (jobj.has("webViewLink"))
                    item.webViewUrl = (String) jobj.get("webViewLink");

                //.docx    application/vnd.openxmlformats-officedocument.wordprocessingml.document
                //.xlsx    application/vnd.openxmlformats-officedocument.spreadsheetml.sheet
                //.pptx    application/vnd.openxmlformats-officedocument.presentationml.presentation
                if (exportFile) {
                    JSONObject exportLinks;
                    // Returning null here drops the native document from the listing, since it has
                    // no link to download.
                    if (!jobj.has("exportLinks"))
                        return null;

                    // Native documents lose the thumbnail link, so getPath2 falls through to its
                    // own fallback for them.
                    item.thumbUrl = null;
                    exportLinks = (JSONObject) jobj.get("exportLinks");
                    if (type.equals("application/vnd.google-apps.document")
                            && exportLinks.has("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                        item.path += ".docx";
                        item.webContentUrl = (String) exportLinks.get("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                    } else if (type.equals("application/vnd.google-apps.map")
                            || type.equals("application/vnd.google-apps.form")) {
                        //map file can not export ,does not support map
                        return null;
                    } else if (type.equals("application/vnd.google-apps.drawing")
                            && (exportLinks.has("image/jpeg")
                            || exportLinks.has("image/png"))) {
                        if (exportLinks.has("image/jpeg")) {
                            item.path += ".jpg";
                            item.webContentUrl = (String) exportLinks.get("image/jpeg");
                        } else {
                            item.path += ".png";
                            item.webContentUrl = (String) exportLinks.get("image/png");
                        }
                    } else if (type.equals("application/vnd.google-apps.presentation") && exportLinks.has("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
                        item.path += ".pptx";
                        item.webContentUrl = (String) exportLinks.get("application/vnd.openxmlformats-officedocument.presentationml.presentation");
                    } else if (type.equals("application/vnd.google-apps.spreadsheet")
                            && exportLinks.has("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                        item.path += ".xlsx";
                        item.webContentUrl = (String) exportLinks.get("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    } else if (exportLinks.has("text/html")) {
                        item.path += ".html";
                        item.webContentUrl = (String) exportLinks.get("text/html");
                    } else if (exportLinks.has("application/pdf")) {
                        item.path += ".pdf";
                        item.webContentUrl = (String) exportLinks.get("application/pdf");
                    } else {
                        // For the last fallback the extension is everything after "exportFormat="
                        // up to the end of the link, so a link ending "exportFormat=odt" gives
                        // ".odt"; without that parameter the path keeps no extension.
                        Iterator<String> it = exportLinks.keys();
                        if (it.hasNext()) {
                            item.webContentUrl = exportLinks.getString(it.next());

                            int p = item.webContentUrl.indexOf("exportFormat=");
                            if (p > 0)
                                item.path += "." + item.webContentUrl.substring(p + "exportFormat=".length());
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            // The sharing flags are ORed into present and keep any bits set above, such as 272 for
            // exports.
            if (item.sharedByMe) {
                item.present |= 1;
            }

            if (item.sharedWithMe) {
                item.present |= 0x1000;
            }

            // parentCount records how many folders hold the file; delete3 reads it to choose
            // between detaching from one folder and deleting the file.
            if (jobj.has("parents")) {
                JSONArray parents = (JSONArray) jobj.get("parents");
                item.parentCount = parents.length();
            }
            return item;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes one trailing slash but keeps the root: "/a/" gives "/a", and "/" stays "/".
     */
    private String trimTrailingSlash(String path)
    {
        if (path.endsWith("/") && !path.equals("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    /**
     * Renames in place with a PUT of the new title, plus a mime type derived from the new
     * extension when FileTypes knows it. On success the cached entry and this.path take the new
     * path, etag, links and time, while fullPath keeps its old value. Any exception, including one
     * from the name check, returns false.
     */
    private boolean renameRemote(String destPath){
        try {
            DriveEntry myCache = getCacheItem();
            if (myCache == null) {
                LogUtil.logErrorForce("GDriveFile",  "renameFile file to get cache item");
                return false;
            }

            String urlstring = "https://www.googleapis.com/drive/v2/files/" + myCache.entryId2;
            String token = tokenManager.refreshAccessToken(accountId);
            if (token == null) {
                LogUtil.logErrorForce("GDriveFile",  "rename fail to get token");
                return false;
            }


            // destPath is a full path; only its last component becomes the new title.
            String newName=getFileName(destPath);

            PathUtils2.checkFileName(newName);

            JSONObject params = new JSONObject();
            params.put("title", newName);

            int fileType = FileTypes.getTypeCode(newName);
            if (fileType != -1) {
                String mime = FileTypes.getMimeTypeOfCode(fileType);
                if (mime != null)
                    params.put("mimeType", mime);
            }

            Map<String,String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            headers.put("Content-Type", "application/json");

            Response2 resp=HttpClient.put(urlstring, headers, params.toString().getBytes("UTF-8"));
            JSONObject jobj = resp.toJson();

            int ret =resp.statusCode;
            if ((ret == 200 || ret == 201 || ret == 204)
                    && jobj != null && !jobj.has("error")) {
                // The new path is built from the current parent plus the returned title, with an
                // export extension added for native documents.
                DriveEntry newItem = parseCacheItem(jobj, getParentPath(path));
                if (newItem != null) {
                    myCache.path = newItem.path;
                    myCache.etag = newItem.etag;
                    myCache.webViewUrl = newItem.webViewUrl;
                    myCache.urlId = newItem.urlId;
                    myCache.modifiedTime = newItem.modifiedTime;
                    this.path = newItem.path;
                }

                cacheManager.updateFile(myCache);
                return true;
            } else {
                LogUtil.logErrorForce("GDriveFile",  "rename failed, ret:" + resp.statusCode);
            }

        } catch (Exception e) {
        }

        return false;
    }


    /**
     * Sends the stream in chunks of getChunkSize bytes. acceptedPos counts bytes the server has
     * confirmed before the current chunk, and startOffset the part of the buffer it already holds.
     * With 25 MiB and 10 MiB chunks, the first PUT sends bytes 0-10485759; a 308 plus a Range
     * query answering 10485760 moves on, and a 200 on the last chunk ends with true.
     */
    private boolean resumableUpload(String location, InputStream is, long length, String mimeType)  {
        int chunkSize = getChunkSize();
        byte[] buffer = new byte[chunkSize];
        long p = 0;
        long toRead = 0;
        
        long acceptedPos = 0;
        try {
            while (true) {

                // Each chunk is the chunk size or the remainder, so a 25 MiB stream gives 10, 10
                // and 5 MiB.
                if (length - p > chunkSize)
                    toRead = chunkSize;
                else
                    toRead = (int) (length - p);

                int realRead = 0;
                // InputStream.read may return fewer bytes than asked, so reading repeats until the
                // chunk is full; end of stream before that fails the upload, as the declared total
                // could not be met.
                while (realRead < toRead) {

                    int red = is.read(buffer, realRead, (int) (toRead - realRead));
                    if (red == -1) {
                        return false;
                    }

                    realRead += red;
                }

                p += toRead;

                int startOffset = 0;
                boolean can_next = false;
                // tryNum and delay are reset for every chunk, so the limit of 6 failures and the
                // backoff apply per chunk, across both chunk PUTs and Range queries.
                int tryNum = 0;
                int delay = 2000;
                while (true) {
                    if (tryNum >= 6)
                        break;

                    String token = tokenManager.refreshAccessToken(accountId);
                    if (token == null)
                        return false;

                    // Only the unconfirmed tail of the buffer is sent: it starts at acceptedPos +
                    // startOffset and is realRead - startOffset bytes long.
                    int ret = uploadChunk(location, token, acceptedPos + startOffset, realRead - startOffset, length, buffer, startOffset);
                    if (ret == 0) {
                        //completed
                        return true;
                    } else if (ret == 1) {
                        //accepted, confirm how much the server stored
                    } else if (ret == 2) {
                        //terminated,no retry
                        return false;
                    } else {
                        //bad, retry
                        tryNum++;
                        // The delay doubles before its first use, so waits run 4 s, 8 s, 16 s and
                        // so on after successive failures.
                        delay *= 2;
                    }

                    //retry:get info from Range
                    boolean queryError = false;
                    // After a 308 the first status query runs at once; after a failure it waits
                    // the current delay first.
                    boolean skipDelay = ret == 1;
                    // After a failed or accepted chunk, the server is asked how much it holds instead of
                    // resending blindly. The answer decides whether to resend part of the chunk,
                    // move on, or stop.
                    while (true) {
                        if (tryNum >= 6) {
                            queryError = true;
                            break;
                        }
                        try {
                            if (!skipDelay)
                                Thread.sleep(delay);
                            skipDelay = false;
                        } catch (Exception e2) {

                        }

                        token = tokenManager.refreshAccessToken(accountId);
                        if (token == null) {
                            return false;
                        }

                        long x = 0; 
                        try {
                            x = queryUploadedSize(location, token, length);
                        } catch (Exception e) {

                            LogUtil.logErrorForce("GDriveFile", "query uploadsize, execetpion:" + e.toString());
                            e.printStackTrace();
                            tryNum++;
                            delay *= 2;
                            continue;
                        }

                        // -2 means the status query hit a server error, so it counts as another
                        // failure and the query repeats after a longer wait.
                        if (x == -2) {
                            tryNum++;
                            delay *= 2;
                            continue;
                        }

                        // The whole file arrived, whatever the chunk PUT reported.
                        if (x == length)
                            return true;

                        // -1, a 308 without Range, stops the upload because the stored size cannot
                        // be known.
                        if (x == -1)
                            return false;

                        if (tryNum >= 6) {
                            queryError = true;
                            break;
                        }

                        // A status below the end of the chunk but not below its start means part
                        // of it is missing, and the rest is resent from that point: for
                        // acceptedPos 0, realRead 10485760 and x 4194304, startOffset becomes
                        // 4194304. A status of 0 from an unexpected code at acceptedPos 0 resends
                        // the whole chunk. Any value outside the chunk ends the upload with false.
                        if (x != acceptedPos + realRead) {
                            if (x >= acceptedPos && x < acceptedPos + realRead) {
                                // upload the rest of the chunk again from the confirmed position
                                startOffset = (int) (x - acceptedPos);
                                break;
                            } else {
                                //failed
                                LogUtil.logErrorForce("GDriveFile",  "failed uploaded");
                                return false;
                            }
                        } else {
                            can_next = true;
                            break;
                        }

                    }

                    // Six failures while confirming a chunk end the upload; the server's partial
                    // data is not resumed later.
                    if (queryError) {
                        LogUtil.logErrorForce("GDriveFile",  "get uploaded size failed, upload failed");
                        return false;
                    }

                    if (can_next)
                        break;

                }

                // The position advances by a full chunk only after the server confirmed it,
                // through a matching Range.
                acceptedPos += realRead;
                // This check ends the loop once the confirmed size reaches the declared length,
                // which covers a last chunk confirmed through a 308 and query rather than a 200.
                if (acceptedPos >= length)
                    return true;

            }
        } catch (Exception e) {
            LogUtil.logErrorForce("GDriveFile", "resumeUpload exception:" + e.toString());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Fetches current metadata by the entry's Drive id and parses it with this path's parent. The
     * local keys entryId, parentId, serverId and serverPath are not in the JSON, so they are
     * copied from the given entry. Null input, token failure, an error status or an error body all
     * give null.
     */
    private DriveEntry refreshCacheItem(DriveEntry cache) {
        if (cache == null)
            return null;

        try {
            String urlstring = "https://www.googleapis.com/drive/v2/files/" + cache.entryId2;
            String token = tokenManager.refreshAccessToken(accountId);
            if (token == null) {

                LogUtil.logErrorForce("GDriveFile",  "failed to get the token: updateCacheItem");
                return null;
            }

            Map<String,String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            headers.put("Content-Type", "application/json");

            Response2 resp=HttpClient.get(urlstring, headers);
            JSONObject jobj = resp.toJson();

            int ret =resp.statusCode;
            if ((ret == 200 || ret == 201 || ret == 204)
                    && jobj != null && !jobj.has("error")) {
                DriveEntry newItem = parseCacheItem(jobj, getParentPath(path));
                if (newItem != null) {
                    newItem.entryId = cache.entryId;
                    newItem.parentId = cache.parentId;

                    newItem.serverId = cache.serverId;
                    newItem.serverPath = cache.serverPath;
                }
                return newItem;
            } else {
                LogUtil.logErrorForce("GDriveFile",  "updateCacheItem, failed: " + resp.statusCode);
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prefers the cached thumbnail link; otherwise image files get a URL on the local
     * FileStreamServer when FooApp.streamServerPort is non-zero, and everything else gets null.
     */
    @Override
    public String getPath2() {
        String path= null;
        DriveEntry entry = getCacheItem();
        if (entry != null) {
            path =entry.thumbUrl;
        }
        if (path==null) {
            if(FileTypes.isImageFile(fullPath)){
                if(FooApp.streamServerPort!=0){
                    path= FileStreamServer.buildUrl(fullPath,FooApp.streamServerPort,true);
                }
            }
        }

        return path;
    }

    /**
     * Like getSize and getLastModified, this goes through getCacheItem and may therefore list the
     * parent over the network; an unresolved entry counts as not a directory.
     */
    @Override
    public boolean isDirectory2() {
        DriveEntry entry = getCacheItem();
        return entry != null && entry.isDir == 1;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getSize() {
        DriveEntry entry = getCacheItem();
        return entry != null ? entry.size : 0;
    }

    /**
     * Both loadDir and reload call createRemote(true), so a folder missing remotely is created and
     * an existing one is only resolved.
     */
    @Override
    public boolean loadDir() {
        return createRemote(true);
    }

    @Override
    public boolean reload() {
        return createRemote(true);
    }

    /**
     * newName is a full path: when its parent equals the current parent the item is renamed,
     * otherwise it is moved under the new parent and keeps its old name.
     */
    @Override
    public boolean rename(String newName) {
        try {
            if (AndroidUtils.objectsEqual(PathUtils2.getParentPath(fullPath), PathUtils2.getParentPath(newName)))
                return renameRemote(newName);
            else
                return moveRemote(newName);
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    public void setLastModified(long time) {

    }

    /**
     * Only sets the local display title for getTitle2; nothing is sent to the server.
     */
    @Override
    public void setTitle(String newName) {
        nameOverride = newName;
    }
    
    @Override
    public int getMediaType() {
        return R.drawable.home_gdrive;
    }

    /**
     * Adds the target folder as another parent of this file with addParents, so the file appears
     * in both folders without its bytes being copied. It needs a Drive target in the same account
     * whose path is cached. No cache entry is added here, and the file's cached parentCount stays
     * as it was.
     */
    @Override
    public boolean matchesChild(FileItem2 des) {
        try {
            // The token is requested before the target check, so a token failure returns false
            // whatever the target is.
            String token = tokenManager.refreshAccessToken(accountId);
            if (token == null) {

                LogUtil.logErrorForce("GDriveFile", "copy fail to get token");
                return false;
            }

            if (!(des instanceof GDriveFile)
                    || !accountId.equals(((GDriveFile) des).getAccountId()))
                return false;
            
            DriveEntry myCache = getCacheItem();
            DriveEntry destParentCache = (DriveEntry) cacheManager.getFile(des.getIdentifier());

            if (destParentCache == null || myCache == null) {

                LogUtil.logErrorForce("GDriveFile", "copy failed destParentCache or myCache is null");
                return false;
            }

            String url = "https://www.googleapis.com/drive/v2/files/" + URLEncoder.encode(myCache.entryId2) + "?addParents=" + destParentCache.entryId2;
            Map<String,String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            headers.put("Content-Type", "application/json");


            Response2 resp=HttpClient.put(url, headers, null);
            JSONObject jobj = resp.toJson();

            int ret = resp.statusCode;
            if ((ret != 200 && ret != 201 && ret != 204)
                    || jobj == null) {

                LogUtil.logErrorForce("GDriveFile", "copy failed, ret:" + resp.statusCode);
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public long getLastModified() {
        DriveEntry cacheItem = getCacheItem();
        if (cacheItem != null)
            return cacheItem.modifiedTime;

        return 0;
    }

    /**
     * createRemote(false) creates an empty file entry remotely when the path is not yet known and
     * otherwise only resolves it.
     */
    @Override
    public boolean loadMetadata() {
        return createRemote(false);
    }


    /**
     * Lists a folder's children. Paged mode, with offset and a positive limit in options, fetches
     * one page of limit items per call, keeps the next link in "next_link" and collects entries in
     * "total_entries", then syncs everything into the cache and sets loadFinished after the last
     * page. Otherwise it follows next links until none remain and syncs once. At the root a
     * synthetic shared-with-me folder is added, and byCountTask skips the cache sync.
     */
    @Override
    public List list(FileFilter filter, TypedMap options) {
        try {

            DriveEntry cache = getCacheItem();
            // The synthetic shared folder built further down carries this urlId; listing it
            // queries files shared with the account instead of a parent id.
            boolean listSharedWithMe=cache!=null&&"folder:shared-with-me-1033052592302".equalsIgnoreCase(cache.urlId);

            boolean atRoot = path.equals("/");

            // A folder never seen before gets a placeholder entry, with Drive id "root" at the
            // root, so getParentId and the children's parentId have something to use. It is read
            // back from the cache under fullPath, so cache and cacheItem refer to the stored
            // entry.
            if (cache == null) {
                cache = new DriveEntry();
                cache.serverPath = PathUtils2.getServerPath(fullPath);
                cache.path = path;
                cache.isDir = 1;
                if (atRoot) {
                    cache.parentId = 0;
                    cache.entryId2 = "root";
                } else {
                    CacheEntry parentEntry = cacheManager.getFile(PathUtils2.getParentPath(fullPath));
                    if (parentEntry != null)
                        cache.parentId = parentEntry.entryId;
                }
                cacheManager.addFile(cache);
                cache = (DriveEntry) cacheManager.getFile(fullPath);
                cacheItem = cache;
            }

            // The cached answer is used only when listCache is present and true and the cache
            // returns at least one child; an empty result falls through to the network.
            if (options != null && options.containsKey("listCache") && options.getBoolean("listCache")) {
                List ret=listFromCache(filter, options);
                if(ret!=null&&!ret.isEmpty()){
                    return ret;
                }
            }

            // getParentId returns this folder's own Drive id here, so the query selects untrashed
            // items that have this folder among their parents.
            String q = "not trashed and '" + getParentId() + "' in parents";
            int p;
            String url=listSharedWithMe?"https://www.googleapis.com/drive/v2/files?q=sharedWithMe":"https://www.googleapis.com/drive/v2/files?q=" + URLEncoder.encode(q);
            // fields limits each item to the keys listed here, plus nextLink for paging, which
            // keeps responses small.
            url+= "&fields=" + URLEncoder.encode("items(sharingUser,thumbnailLink,id,exportLinks,mimeType,createdDate,modifiedDate,webViewLink,webContentLink,fileSize,parents(id,isRoot),title,shared,sharedWithMeDate),nextLink");

            p = -1;
            boolean loadMore = false;
            int limit = -1;
            String nextLink = null;
            ArrayList<DriveEntry> tmpItems = null;
            // Offset 0 drops any stored next link so a fresh listing starts at page one; the
            // accumulated "total_entries" list lives in options across calls until the last page
            // clears it.
            if (options != null && options.containsKey("limit") && options.containsKey("offset")) {
                p = (Integer) options.get("offset");
                limit = (Integer) options.get("limit");
                if (limit > 0) {
                    if (!options.containsKey("total_entries"))
                        options.putValue("total_entries", new ArrayList<DriveEntry>());

                    tmpItems = (ArrayList<DriveEntry>) options.get("total_entries");
                    loadMore = true;
                    if (p == 0) {
                        //no cache
                        options.remove("next_link");
                    }

                    if (options.containsKey("next_link"))
                        nextLink = (String) options.get("next_link");
                }
            }

            boolean byCountTask = false;
            if (options != null)
                byCountTask = options.getBooleanOr("byCountTask", false);

            // A stored next link already carries the query and fields, so it replaces the built
            // URL; nextLink is cleared so it reflects only the page fetched now.
            if (loadMore && nextLink != null) {
                url = nextLink;
                nextLink = null;
            }
                        
            ArrayList<DriveEntry> items = new ArrayList<DriveEntry>();
            int sharedWithMeCount=0;
            while (true) {
                String token = tokenManager.refreshAccessToken(accountId);
                if (token == null) {

                    LogUtil.logErrorForce("GDriveFile",  "fail to get token : list");
                    return null;
                }
                // Paged mode runs the loop once per call, so maxResults is appended once to the
                // URL of each page.
                if (loadMore)
                    url += "&maxResults=" + limit;

                Map<String,String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                headers.put("Content-Type", "application/json");

                Response2 resp=HttpClient.get(url, headers);
                JSONObject jobj = resp.toJson();

                int ret =resp.statusCode;
                // On 401 the account's token state is removed in GDriveAuth and a new token is
                // requested; the request is retried once, and any status of 400 or more then fails
                // the listing.
                if (ret == 401) {
                    tokenManager.removeAccount(accountId);
                    token = tokenManager.refreshAccessToken(accountId);

                    headers.put("Authorization", "Bearer " + token);
                    headers.put("Content-Type", "application/json");

                    resp=HttpClient.get(url, headers);
                    jobj = resp.toJson();
                    ret =resp.statusCode;
                    if (ret >= 400) {
                        LogUtil.logErrorForce("GDriveFile",  "list still error, ret:" + ret);
                        return null;
                    }
                } else if (ret >= 400) {
                    LogUtil.logErrorForce("GDriveFile",  "list error, ret:" + ret);
                    return null;
                }

                if (jobj == null) {

                    LogUtil.logErrorForce("GDriveFile",  "list ret null");
                    return null;
                }

                // In paged mode the next link is saved in options for the next call, and a
                // non-null nextLink below means more pages remain, which holds back the final
                // sync.
                if (jobj.has("nextLink")) {

                    url = (String) jobj.get("nextLink");
                    if (loadMore)
                        options.putValue("next_link", url);
                    nextLink = url;
                } else {
                    url = null;
                }
                

                // A response without items fails the whole listing with null instead of returning
                // a partial list.
                if (!jobj.has("items")) {

                    LogUtil.logErrorForce("GDriveFile",  "list no data");
                    return null;
                }

                JSONArray array = (JSONArray) jobj.get("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject j = (JSONObject) array.get(i);
                    // Inside the shared pseudo-folder, items without sharedWithMeDate are dropped;
                    // in a normal folder, shared-with-me items are counted and left out.
                    if(listSharedWithMe) {
                        if (!isSharedWithMe(j))
                            continue;
                    }
                    // Items parseCacheItem rejects, such as forms or entries missing required
                    // fields, are skipped silently.
                    DriveEntry item = parseCacheItem(j, path);
                    if (item == null)
                        continue;

                    if(!listSharedWithMe&&item.sharedWithMe) {
                        sharedWithMeCount++;
                        continue;
                    }
                    // cacheItem is this folder's entry at this point, so each child is linked to
                    // it through parentId.
                    if (cacheItem != null) {
                        item.serverId = cacheItem.serverId;
                        item.serverPath = cacheItem.serverPath;
                        item.parentId = cacheItem.entryId;
                    }


                    items.add(item);

                    if (loadMore)
                        tmpItems.add(item);
                }

                // paged loading fetches a single page per call
                if (url == null || loadMore)
                    break;

            }

            // The last page, with no next link left, finishes paged mode. With 2 skipped shared
            // items the synthetic folder is named "Shared with me 3". It goes into both the
            // returned page and the accumulated list, and the whole list is passed to
            // syncChildren. Removing the keys and setting loadFinished lets the caller stop and a
            // later offset-0 call start over.
            if(loadMore) {
                if (nextLink == null) {
                    String sharedWithMeName="Shared with me";
                    if(atRoot) {
                        if(sharedWithMeCount>0)
                            sharedWithMeName="Shared with me "+(sharedWithMeCount+1);
                        DriveEntry sharedWithMeFolder = new DriveEntry();
                        sharedWithMeFolder.parentId = cache.entryId;
                        sharedWithMeFolder.serverId = cache.serverId;
                        sharedWithMeFolder.serverPath = cache.serverPath;
                        sharedWithMeFolder.path = path + sharedWithMeName;
                        sharedWithMeFolder.urlId="folder:shared-with-me-1033052592302";
                        sharedWithMeFolder.isDir=1;
                        sharedWithMeFolder.sharedWithMe = true;
                        items.add(sharedWithMeFolder);
                        tmpItems.add(sharedWithMeFolder);
                    }
                    if(!byCountTask)
                        cacheManager.syncChildren(cache, tmpItems);
                    tmpItems.clear();
                    options.remove("total_entries");
                    options.remove("next_link");
                    options.putValue("loadFinished", true);
                }
            }else{
                String sharedWithMeName="Shared with me";
                if(atRoot) {
                    if(sharedWithMeCount>0) {
                        sharedWithMeName="Shared with me "+(sharedWithMeCount+1);
                    }
                    DriveEntry sharedWithMeFolder = new DriveEntry();
                    sharedWithMeFolder.parentId = cache.entryId;
                    sharedWithMeFolder.serverId = cache.serverId;
                    sharedWithMeFolder.serverPath = cache.serverPath;
                    sharedWithMeFolder.path = path + sharedWithMeName;
                    sharedWithMeFolder.urlId="folder:shared-with-me-1033052592302";
                    sharedWithMeFolder.isDir=1;
                    sharedWithMeFolder.sharedWithMe = true;
                    items.add(sharedWithMeFolder);
                }
                if(!byCountTask)
                    cacheManager.syncChildren(cache, items);
            }
            // The returned list contains only this call's items wrapped as GDriveFile objects that
            // carry their entries, filtered when a filter is given; in paged mode that is one
            // page.
            List ret= new ArrayList<>();
            for (CacheEntry entry : items) {
                String fgdrivePath = PathUtils2.buildPath("googleDrive", accountId, entry.path);
                GDriveFile gf = new GDriveFile(fgdrivePath, (DriveEntry) entry);
                if (filter != null) {
                    if (filter.accept(gf))
                        ret.add(gf);
                } else {
                    ret.add(gf);
                }
            }

            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Deletes one appearance of the file. Metadata is reloaded first; when the file has more than
     * one parent, only this path's folder is removed from its parents and the file stays in the
     * others, otherwise the file itself is deleted. The cached entry is removed in both cases, and
     * any failure returns false.
     */
    @Override
    public boolean delete3(DeleteCallback callback) {
        try {
            
            DriveEntry cache = getCacheItem();

            if (cache == null) {
                LogUtil.logErrorForce("GDriveFile",  "fail to get cache item : delete");
                return false;
            }

            String token = tokenManager.refreshAccessToken(accountId);
            if (token == null) {

                LogUtil.logErrorForce("GDriveFile",  "fail  to get token : delete");
                return false;
            }

            // parentCount comes fresh from the server, since a parent added through matchesChild
            // is not reflected in the cached entry.
            DriveEntry upCache = refreshCacheItem(cache);
            if (upCache == null) {
                LogUtil.logErrorForce("GDriveFile",  "fail to update cache item : delete");
                return false;
            }

            // The refreshed entry keeps the local entryId and parentId, so deleteFile removes the
            // same cache record.
            cache = upCache;

            if (cache.parentCount > 1) {

                DriveEntry ppCache = (DriveEntry) cacheManager.getFile(PathUtils2.getParentPath(fullPath));
                if (ppCache == null) {

                    LogUtil.logErrorForce("GDriveFile", "");
                }
                String delTitle = ppCache.entryId2;
                String urlstring = "https://www.googleapis.com/drive/v2/files/" + URLEncoder.encode(cache.entryId2) + "?removeParents=" + delTitle;
                Map<String,String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                headers.put("Content-Type", "application/json");

                Response2 resp=HttpClient.put(urlstring, headers, null);

                int ret = resp.statusCode;
                if (ret != 200 && ret != 201 && ret != 204) {
                    LogUtil.logErrorForce("GDriveFile",  "deleteFile falied");
                    return false;
                }

                cacheManager.deleteFile(cache);
                return true;
            } else {

                String urlstring = "https://www.googleapis.com/drive/v2/files/" + cache.entryId2;
                Map<String,String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
    
                int code= HttpClient.sendDelete(urlstring, headers);
                if (code != 200 && code!=204&&code!=201) {
                    LogUtil.logErrorForce("GDriveFile",  "delete, failed: " + code);
                    return false;
                }

                cacheManager.deleteFile(cache);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Looks like a cache check, but getCacheItem may list the parent folder over the network
     * before answering.
     */
    @Override
    public boolean loadFromCache() {
        return getCacheItem() != null;

    }

    @Override
    public String getIdentifier() {
        return fullPath;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    /**
     * For account "u1" and path "/a/b" this returns "/u1@googleDrive/a/b".
     */
    @Override
    public String toUrl() {
        return "/" + accountId + "@" + "googleDrive" + path;
    }


    /**
     * Opens a download stream for a file, never for a folder. Native documents are read from their
     * export link, other files from the alt=media URL. An offset in options becomes a Range
     * header, so 1000 sends "bytes=1000-", but only for non-exported files; exports always start
     * at byte 0. Any status outside 200-299 returns null, and the caller receives the response
     * stream.
     */
    @Override
    public InputStream openInputStream3( TypedMap options) {
        try {
            DriveEntry cache = getCacheItem();
            if (cache == null || cache.isDir != 0 || cache.url == null) {

                LogUtil.logErrorForce("GDriveFile",  "getInputStream : fail to get cache");
                return null;
            }

            // The 0x100 bit is set through present = 272 in parseCacheItem for exported native
            // documents.
            String urlString = (((cache.present & 0x100) > 0) ? cache.webContentUrl : cache.url);

            String token = tokenManager.refreshAccessToken(accountId);

            if (token == null) {
                LogUtil.logErrorForce("GDriveFile",  "getInputStream : fail to get token");
                return null;
            }


            long offset = 0;
            if (options != null)
                offset = options.getIntOr("offset", 0);

            Map<String,String> headers = new HashMap<>();
            if (offset != 0 && (cache.present & 0x100) == 0)
                headers.put("Range", "bytes=" + offset + "-");

            headers.put("Authorization", "Bearer " + token);

            Response2 respObj=HttpClient.getWithKeepAlive(urlString, headers);

            int ret = respObj.statusCode;
            if ((respObj==null || ret < 200) || ret >= 300) {

                LogUtil.logErrorForce("GDriveFile",  "getInputStream ret:" + ret);
                return null;
            }

            InputStream is = respObj.stream;

            if (is != null)
                return is;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public long getModifiedTime() {
        return 0;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    /**
     * Without an override the title is the last component of path, so "/a/b.txt" gives "b.txt" and
     * the root gives null.
     */
    @Override
    public String getTitle2() {
        if (nameOverride != null) {
            return nameOverride;
        }

        return getFileName(path);
    }

    /**
     * Returns a stream whose written bytes go to the Drive file through a pipe. The remote entry
     * is created first when missing. The declared fileLength picks the upload: above 10 MiB a
     * resumable session is opened and its Location URL used, otherwise one media PUT. A background
     * thread reads the pipe, uploads, refreshes the cached entry on success and reports the
     * outcome through setResult.
     */
    @Override
    public OutputStream openOutputStream2( TypedMap options) {


        try {
            String token = tokenManager.refreshAccessToken(accountId);
            if (token == null) {

                LogUtil.logErrorForce("GDriveFile", "getFileOutputStream, fail to get the token");
                return null;
            }

            // Trimming changes this instance's path field, not only the local title.
            path=trimTrailingSlash(path);

            String title = getFileName(path);

            DriveEntry cache = getCacheItem();
            if (cache == null) {
                if (!createRemote(false)) {

                    LogUtil.logErrorForce("GDriveFile", "getOutputStream: fail to create file");
                    return null;
                }
                cache = getCacheItem();
            }

            int length = 0;
            if (options != null)
                length = options.getIntOr("fileLength", 0);

            boolean resumableUpload = false;
            // 10 * 1024 * 1024 is 10485760, so a file of exactly that size uses media upload and
            // one byte more switches to resumable.
            if (length > 10 * 1024 * 1024) {
                resumableUpload = true;
            }

            
            String urlString = "https://www.googleapis.com/upload/drive/v2/files" + "/" + cache.entryId2 + "?uploadType=" + (resumableUpload ? "resumable" : "media");
            int fileType = FileTypes.getTypeCode(title);
            if (fileType != -1) {
                FileTypes.getMimeTypeOfCode(fileType);
            }

            final boolean finalResumableUpload = resumableUpload;
            // mlength is only sent in the session header, and resumable is chosen only above 10
            // MiB, so whenever that header is sent mlength equals length; the uploads use
            // declaredLength.
            long mlength = length;
            if (mlength == 0)
                mlength = 1;
            final long declaredLength = length;

            final UploadOutputStream uploadStreamn = new UploadOutputStream();
            final FastPipedInputStream pis = new FastPipedInputStream();
             
            try {
                // Connecting the pipe makes bytes written to uploadStreamn readable from pis,
                // which the upload thread consumes.
                pis.connect(uploadStreamn);
            } catch (IOException e) {

                LogUtil.logErrorForce("GDriveFile", "getOutputStream fail to create pipe stream");
                return null;
            }

            if (resumableUpload) {
                Map<String,String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                headers.put("Content-Type", "application/json");
                headers.put("X-Upload-Content-Type", "application/octet-stream");
                headers.put("X-Upload-Content-Length", "" + mlength);

                Response2 resp=HttpClient.put(urlString, headers, "".getBytes("UTF-8"));
                String body = resp.body;

                // Only 200 counts as an opened session; any other status returns null before the
                // thread starts.
                if (resp.statusCode != 200) {

                    LogUtil.logErrorForce("GDriveFile", "upload init request failed, ret:" + resp.statusCode);
                    return null;
                }

                Map<String,List<String>> headers2 = resp.headers;
                if (headers2 == null || !headers2.containsKey("Location")) {

                    LogUtil.logErrorForce("GDriveFile", "upload file no Location returned");
                    return null;
                }

                List<String> h = headers2.get("Location");
                if (h.size() == 0) {

                    LogUtil.logErrorForce("GDriveFile", "upload file no Location returned 2");
                    return null;
                }

                // The session URL from Location replaces the file URL; every chunk PUT and status
                // query goes to it.
                urlString = h.get(0);
            }

            final String finalUrl = urlString;

            // The upload runs off the caller's thread, so the caller can keep writing while the
            // pipe is drained. On success the cached entry is refreshed from the server so size
            // and time match the upload; the result is handed to the stream and the pipe's reading
            // end is closed in either case.
            Thread t = new Thread() {

                @Override
                public void run() {
                    boolean resp = false;
                    if (!finalResumableUpload) {
                        //media upload
                        String token = tokenManager.refreshAccessToken(accountId);
                        resp = mediaUpload(finalUrl, pis, declaredLength, token, "application/octet-stream");
                    } else {
                        resp = resumableUpload(finalUrl, pis, declaredLength, "application/octet-stream");
                    }

                    if (resp) {
                        //refresh cache
                        try {
                            DriveEntry cacheItem = getCacheItem();

                            DriveEntry newItem = refreshCacheItem(cacheItem);
                            cacheManager.updateFile(newItem);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    uploadStreamn.setResult(resp);

                    try {
                        pis.close();
                    } catch (Exception e) {

                    }
                }
            };



            // The stream receives the thread and the pipe before the thread starts.
            uploadStreamn.setTask(t, pis);
            t.start();

            return uploadStreamn;

        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Returns the same account-qualified path as getIdentifier.
     */
    @Override
    public String getLocation() {
        return fullPath;
    }

}
