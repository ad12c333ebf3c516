package app.util2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Patterns;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.document.DocumentRWUtil;
import app.item.FileItem2;

/**
 * Path and URL helpers. Local paths are absolute file paths. Every other location is
 * "scheme://[user[:password]@]host[:port]/path": ftp, ftps, ftpes, sftp, smb, webdav,
 * "netdisk://account@provider/path" for cloud drives, and the app's own lists (app://, pic://,
 * music://, video://, book://, apk://, bookmark://, history://, workflow://, zip://, usb://,
 * album://local|audio|video|book/buckets/...). A parent path keeps its trailing '/'.
 */
public class PathUtils2 {
    private static final String[] SERVER_SCHEMES = {"ftp", "ftps", "ftpes", "sftp", "smb", "webdav", "netdisk"};

    // ---------- schemes and authority ----------

    public static String getScheme(String p) {
        if (p == null) return null;
        int i = p.indexOf("://");
        if (i <= 0) return null;
        String s = p.substring(0, i);
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.' && c != '_') return null;
        }
        return s.toLowerCase();
    }

    public static boolean hasScheme(String p) {
        return getScheme(p) != null;
    }

    private static boolean isScheme(String p, String... schemes) {
        String s = getScheme(p);
        if (s == null) return false;
        for (String x : schemes) if (x.equals(s)) return true;
        return false;
    }

    private static boolean startsWithIc(String p, String prefix) {
        return p != null && p.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** The text between "://" and the next '/', or null when the path has no scheme. */
    private static String authority(String p) {
        if (getScheme(p) == null) return null;
        int b = p.indexOf("://") + 3;
        int e = p.indexOf('/', b);
        return e < 0 ? p.substring(b) : p.substring(b, e);
    }

    private static String userInfo(String p) {
        String a = authority(p);
        if (a == null) return null;
        int at = a.lastIndexOf('@');
        return at < 0 ? null : Uri.decode(a.substring(0, at));
    }

    /** The host and, with withPort, its ":port"; user information is left out. */
    public static String getHost(String p, boolean withPort) {
        String a = authority(p);
        if (a == null) return null;
        a = a.substring(a.lastIndexOf('@') + 1);
        int c = a.lastIndexOf(':');
        if (!withPort && c >= 0 && a.indexOf(']') < c) a = a.substring(0, c);
        return a;
    }

    /** The host of a URL or location; a string without a host is returned as it is ("" for null). */
    public static String getHost(String url) {
        if (url == null) return "";
        String h = getHost(url, false);
        return AndroidUtils.isEmpty(h) ? url : h;
    }

    /** The port given in the location, or 0 when there is none. */
    public static int getPort(String p) {
        String h = getHost(p, true);
        if (h == null) return 0;
        int c = h.lastIndexOf(':');
        try {
            return c < 0 ? 0 : Integer.parseInt(h.substring(c + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getUser(String p) {
        String u = userInfo(p);
        if (u == null) return null;
        int c = u.indexOf(':');
        return c < 0 ? u : u.substring(0, c);
    }

    public static String getPassword(String p) {
        String u = userInfo(p);
        if (u == null) return null;
        int c = u.indexOf(':');
        return c < 0 ? null : u.substring(c + 1);
    }

    /** "scheme://" plus the authority and '/'. */
    public static String getServerRoot(String p) {
        String a = authority(p);
        return a == null ? null : getScheme(p) + "://" + a + "/";
    }

    /** "scheme://" plus the authority, the key a server is stored under. */
    public static String getServerPath(String p) {
        String a = authority(p);
        return a == null ? null : getScheme(p) + "://" + a;
    }

    /** The path after the authority without query or fragment, "/" when empty; a local path is returned as it is. */
    public static String getRelativePath(String p) {
        if (p == null) return null;
        String a = authority(p);
        if (a == null) return p;
        String r = p.substring(p.indexOf("://") + 3 + a.length());
        int q = r.indexOf('?');
        if (q >= 0) r = r.substring(0, q);
        q = r.indexOf('#');
        if (q >= 0) r = r.substring(0, q);
        return r.length() == 0 ? "/" : r;
    }

    public static String getOrigin(String url) {
        String a = authority(url);
        return a == null ? null : getScheme(url) + "://" + a;
    }

    public static boolean isConnectionRoot(String p) {
        String r = getRelativePath(p);
        return hasScheme(p) && (r == null || "/".equals(r));
    }

    public static boolean isRootPath(String p) {
        return "/".equals(p) || isConnectionRoot(p);
    }

    // ---------- cloud drives ----------

    /** "netdisk://account@provider" plus path. */
    public static String buildPath(String provider, String account, String path) {
        if (path == null || !path.startsWith("/")) path = "/" + (path == null ? "" : path);
        return "netdisk://" + Uri.encode(account, "@.") + "@" + provider + path;
    }

    public static String getProviderName(String p) {
        return isNetdiskPath(p) ? getHost(p, false) : null;
    }

    public static boolean isUserNetdisk(String p) {
        return isNetdiskPath(p) && getUser(p) != null;
    }

    /** The same drive location with account replaced. */
    public static String makeFakePath(String p, String account) {
        return buildPath(getProviderName(p), account, getRelativePath(p));
    }

    // ---------- names ----------

    public static String getName(String p) {
        if (p == null) return null;
        String s = p;
        while (s.length() > 1 && s.endsWith("/") && !s.endsWith("://")) s = s.substring(0, s.length() - 1);
        int i = s.lastIndexOf('/');
        return i < 0 ? s : s.substring(i + 1);
    }

    /** Drops a trailing ".ext" of the last path segment and keeps everything before it. */
    public static String stripExtension(String p) {
        if (p == null) return null;
        int dot = p.lastIndexOf('.');
        return dot <= p.lastIndexOf('/') + 1 ? p : p.substring(0, dot);
    }

    public static String getNameWithoutExt(String p) {
        return stripExtension(getName(p));
    }

    /** The extension of the last segment without the dot, or "" when there is none. */
    public static String getExtension(String p) {
        String n = getName(p);
        if (n == null) return "";
        int dot = n.lastIndexOf('.');
        return dot <= 0 ? "" : n.substring(dot + 1);
    }

    public static String getNameFromUrl(String url) {
        if (url == null) return null;
        return Uri.decode(getName(getRelativePath(url)));
    }

    /** Replaces the characters that file systems refuse in names. */
    public static String toSafeName(String name) {
        return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    // ---------- parents ----------

    public static String getParentPath(String p) {
        if (p == null || p.length() == 0) return p;
        String s = p.endsWith("/") && !p.endsWith("://") ? p.substring(0, p.length() - 1) : p;
        int i = s.lastIndexOf('/');
        if (i < 0) return p;
        String parent = s.substring(0, i + 1);
        return parent.endsWith("://") && hasScheme(s) ? p : parent;
    }

    public static String getParentName(String p) {
        return getName(getParentPath(p));
    }

    public static String withTrailingSlash(String p) {
        return p == null || p.endsWith("/") ? p : p + "/";
    }

    // ---------- normalising and comparing ----------

    /** Collapses repeated '/' (not the one of "://") and drops a trailing '/' except for a root. */
    public static String normalizePath(String p) {
        if (p == null) return null;
        int start = p.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        StringBuilder sb = new StringBuilder(p.substring(0, start));
        char last = 0;
        for (int i = start; i < p.length(); i++) {
            char c = p.charAt(i);
            if (c == '/' && last == '/') continue;
            sb.append(c);
            last = c;
        }
        if (sb.length() > start + 1 && sb.charAt(sb.length() - 1) == '/') sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /** The other spelling of a path on the primary storage: "/sdcard/x" and "/storage/emulated/0/x". */
    public static String toAlternatePath(String p) {
        if (p == null) return null;
        String emulated = "/storage/emulated/0";
        if (p.equals("/sdcard") || p.startsWith("/sdcard/")) return emulated + p.substring(7);
        if (p.equals(emulated) || p.startsWith(emulated + "/")) return "/sdcard" + p.substring(emulated.length());
        return p;
    }

    /** Resolves links, so "/sdcard/x" gives the path the media store keeps. */
    public static String toRealPath(String p) {
        if (p == null || !p.startsWith("/")) return p;
        try {
            return new File(p).getCanonicalPath();
        } catch (Exception e) {
            return p;
        }
    }

    public static boolean isSamePath(String a, String b) {
        if (a == null || b == null) return a == b;
        String x = normalizePath(a), y = normalizePath(b);
        return x.equals(y) || toAlternatePath(x).equals(y);
    }

    /** True when child is parent itself or lies under it. */
    public static boolean isSubPath(String parent, String child) {
        if (parent == null || child == null) return false;
        String x = normalizePath(parent), y = normalizePath(child);
        if (!y.startsWith(x)) y = toAlternatePath(y);
        return y.equals(x) || y.startsWith(withTrailingSlash(x));
    }

    /** The folder the items of src land in when dropped on a window showing dir: dir, or null when dir is no file location. */
    public static String resolvePath(String src, String dir) {
        if (src == null || dir == null || !(isLocalPath(dir) || isRemotePath(dir))) return null;
        return dir;
    }

    public static String encodeKey(String p) {
        return Uri.encode(p);
    }

    public static String decodeKey(String key) {
        return Uri.decode(key);
    }

    // ---------- local storage ----------

    public static boolean isLocalPath(String p) {
        return p != null && p.startsWith("/");
    }

    public static boolean isFilePath(String p) {
        return isLocalPath(p) && new File(p).exists();
    }

    public static String removeFileScheme(String p) {
        return startsWithIc(p, "file://") ? p.substring(7) : p;
    }

    public static String toFileUrl(String p) {
        return isLocalPath(p) ? "file://" + p : p;
    }

    /** The file path behind a path, file URL or media content URI, or null when there is none. */
    public static String toLocalPath(String p) {
        if (p == null) return null;
        if (startsWithIc(p, "file://")) return Uri.decode(p.substring(7));
        if (isLocalPath(p)) return p;
        if (isContentUri(p)) {
            Cursor c = null;
            try {
                c = FooApp.context.getContentResolver().query(Uri.parse(p), new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (c != null && c.moveToFirst()) return c.getString(0);
            } catch (Exception e) {
                LogUtil.logError("PathUtils2", "toLocalPath " + e);
            } finally {
                if (c != null) c.close();
            }
        }
        return null;
    }

    public static boolean isContentUri(String p) {
        return startsWithIc(p, "content://");
    }

    /** The media store row of a local file, or null. A ringtone type also marks the row as that kind of ringtone. */
    public static Uri getMediaUri(ContentResolver resolver, String path, int ringtoneType) {
        Uri uri = resolveUri(resolver, path);
        if (uri != null && ringtoneType != 0) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Media.IS_RINGTONE, (ringtoneType & RingtoneManager.TYPE_RINGTONE) != 0);
            v.put(MediaStore.Audio.Media.IS_NOTIFICATION, (ringtoneType & RingtoneManager.TYPE_NOTIFICATION) != 0);
            v.put(MediaStore.Audio.Media.IS_ALARM, (ringtoneType & RingtoneManager.TYPE_ALARM) != 0);
            try {
                resolver.update(uri, v, null, null);
            } catch (Exception e) {
                LogUtil.logError("PathUtils2", "getMediaUri " + e);
            }
        }
        return uri;
    }

    /** The content URI the media store gives a local file, or null. */
    public static Uri resolveUri(ContentResolver resolver, String path) {
        Uri table = MediaStore.Files.getContentUri("external");
        Cursor c = null;
        try {
            c = resolver.query(table, new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?", new String[]{toRealPath(path)}, null);
            if (c != null && c.moveToFirst()) return ContentUris.withAppendedId(table, c.getLong(0));
        } catch (Exception e) {
            LogUtil.logError("PathUtils2", "resolveUri " + e);
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    public static Bitmap loadAlbumArt(Context context, long songId, long albumId) {
        Uri uri = albumId >= 0 ? ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId)
                : Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) return null;
            try {
                return BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
            } finally {
                pfd.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The path if a file or folder exists there, else null. */
    public static String findFile(String p) {
        return p != null && new File(p).exists() ? p : null;
    }

    /** The storage volume roots, longest match first in findMountRoot. */
    public static List<String> getRootPaths() {
        List<String> roots = new ArrayList<>();
        for (Object o : DocumentRWUtil.volumeEntries) roots.add(((DocumentRWUtil.VolumeEntry) o).path);
        if (StoragePaths.sdcardPath != null && !roots.contains(StoragePaths.sdcardPath)) roots.add(StoragePaths.sdcardPath);
        return roots;
    }

    public static String getStorageRoot() {
        return StoragePaths.sdcardPath;
    }

    /** The root of the storage volume that holds p, or null. */
    public static String findMountRoot(String p) {
        if (!isLocalPath(p)) return null;
        String best = null;
        for (String r : getRootPaths()) {
            if (isSubPath(r, p) && (best == null || r.length() > best.length())) best = r;
        }
        return best;
    }

    private static DocumentRWUtil.VolumeEntry volumeOf(String p) {
        String root = findMountRoot(p);
        for (Object o : DocumentRWUtil.volumeEntries) {
            if (((DocumentRWUtil.VolumeEntry) o).path.equals(root)) return (DocumentRWUtil.VolumeEntry) o;
        }
        return null;
    }

    /** On a removable volume (not the primary storage). */
    public static boolean isExternalSdPath(String p) {
        DocumentRWUtil.VolumeEntry v = volumeOf(p);
        return v != null && !"primary".equals(v.volumeId);
    }

    public static boolean isInternalStorage(String p) {
        return findMountRoot(p) != null && !isExternalSdPath(p);
    }

    /** The primary storage root itself. */
    public static boolean isInternalPath(String p) {
        return isSamePath(p, getStorageRoot());
    }

    /** A storage volume root itself. */
    public static boolean isRootStorage(String p) {
        String r = findMountRoot(p);
        return r != null && isSamePath(r, p);
    }

    /** 0 on the primary storage, 1 on a removable volume, 2 on USB, 3 on a server, -1 otherwise. */
    public static int getStorageType(String p) {
        if (isExternalSdPath(p)) return 1;
        if (findMountRoot(p) != null) return 0;
        if (isUsbPath(p)) return 2;
        return isRemotePath(p) ? 3 : -1;
    }

    /** Both paths lie on the same storage volume, so one can be renamed into the other. */
    public static boolean isNestedPath(String a, String b) {
        String r = findMountRoot(a);
        return r != null && r.equals(findMountRoot(b));
    }

    /** The rest of p below root ("" for root itself), or null when p is not under root. */
    private static String below(String root, String p) {
        if (root == null || !isSubPath(root, p)) return null;
        String n = normalizePath(p), r = normalizePath(root);
        if (!n.startsWith(r)) n = toAlternatePath(n);
        if (!n.startsWith(r)) r = toAlternatePath(r);
        return n.substring(Math.min(n.length(), r.length()));
    }

    /** The path below the primary storage root, starting with '/'. */
    public static String getStoragePath(String p) {
        String rest = below(getStorageRoot(), p);
        return rest == null ? p : rest.isEmpty() ? "/" : rest;
    }

    public static boolean isTagPath(String p) {
        return getStorageRoot() != null && isSubPath(getStorageRoot(), p);
    }

    /** A local path outside every storage volume (system partitions), which needs root access. */
    public static boolean isSystemPath(String p) {
        return isLocalPath(p) && findMountRoot(p) == null && !isPrivatePath(p);
    }

    /** Under the app's own private directories. */
    public static boolean isPrivatePath(String p) {
        if (!isLocalPath(p)) return false;
        String[] dirs = {StoragePaths.filesDirPath, StoragePaths.cacheDirPath, StoragePaths.externalFilesDir == null ? null : getParentPath(StoragePaths.externalFilesDir)};
        for (String d : dirs) if (d != null && isSubPath(d, p)) return true;
        return false;
    }

    /** On shared storage, where the media store keeps an index. */
    public static boolean isMediaPath(String p) {
        return findMountRoot(p) != null && !isPrivatePath(p);
    }

    /** Under Android/data or Android/obb of a storage volume. */
    public static boolean isSpecialPath(String p) {
        String rest = below(findMountRoot(p), p);
        if (rest == null) return false;
        rest = rest.toLowerCase();
        return rest.equals("/android/data") || rest.startsWith("/android/data/") || rest.equals("/android/obb") || rest.startsWith("/android/obb/");
    }

    /** Android/data and Android/obb can only be reached through the document API from Android 11 on. */
    public static boolean needsDocumentAccess(String p) {
        return AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R && isSpecialPath(p) && !isPrivatePath(p);
    }

    /** Writes must go through the document API: removable volumes and, from Android 11, Android/data and obb. */
    public static boolean isDocumentPath(String p) {
        return needsDocumentAccess(p) || isExternalSdPath(p);
    }

    public static boolean isHiddenPath(String p) {
        return p != null && (p.contains("/.") || (p.startsWith(".")));
    }

    public static List<String> getIgnoredRoots() {
        List<String> list = new ArrayList<>();
        if (StoragePaths.androidDataDir != null) list.add(StoragePaths.androidDataDir);
        if (StoragePaths.obbDir != null) list.add(StoragePaths.obbDir);
        return list;
    }

    public static List<FileItem2> getStorageItems(boolean includeHidden, boolean includeUsb) {
        List<FileItem2> list = new ArrayList<>();
        for (String r : getRootPaths()) {
            FileItem2 f = FileItem2.create(r);
            if (f != null && (includeHidden || !isHiddenPath(r))) list.add(f);
        }
        if (includeUsb && !getConnectedUsbDevices().isEmpty()) {
            FileItem2 usb = FileItem2.create("usb://");
            if (usb != null) list.add(usb);
        }
        return list;
    }

    public static List getConnectedUsbDevices() {
        UsbManager m = (UsbManager) FooApp.context.getSystemService(Context.USB_SERVICE);
        return m == null ? new ArrayList() : new ArrayList(m.getDeviceList().values());
    }

    // ---------- app directories ----------

    /** The app's data root; its settings live under "/data". */
    public static String getAppDir() {
        return StoragePaths.galnoNoDataDir;
    }

    public static String getDefaultSaveDir() {
        return StoragePaths.pictureDir;
    }

    public static String getRecordDir() {
        return StoragePaths.videoDir;
    }

    public static String getDownloadDir() {
        return StoragePaths.downloadDir;
    }

    public static String getBackupDir() {
        return StoragePaths.appDir;
    }

    public static String getExportDir() {
        return StoragePaths.settingDir;
    }

    // ---------- location kinds ----------

    public static boolean isFtpPath(String p) {
        return isScheme(p, "ftp", "ftps", "ftpes", "sftp");
    }

    public static boolean isSmbPath(String p) {
        return isScheme(p, "smb");
    }

    public static boolean isWebdavPath(String p) {
        return isScheme(p, "webdav");
    }

    public static boolean isNetdiskPath(String p) {
        return isScheme(p, "netdisk");
    }

    /** A file server or cloud drive location. */
    public static boolean isRemotePath(String p) {
        return isScheme(p, SERVER_SCHEMES);
    }

    /** A server scheme with no server yet ("ftp://"): the virtual top of that scheme. */
    public static boolean isRootListPath(String p) {
        return isRemotePath(p) && authority(p).isEmpty();
    }

    /**
     * True when every path is a USB one.
     */
    public static boolean isUsbPaths(List paths) {
        for (Object p : paths)
            if (!isUsbPath((String) p))
                return false;
        return true;
    }

    public static boolean isUsbPath(String p) {
        return isScheme(p, "usb");
    }

    public static boolean isZipPath(String p) {
        return isScheme(p, "zip");
    }

    public static boolean isAppPath(String p) {
        return isScheme(p, "app");
    }

    public static boolean isApkPath(String p) {
        return isScheme(p, "apk");
    }

    public static boolean isBookPath(String p) {
        return isScheme(p, "book");
    }

    public static boolean isMusicPath(String p) {
        return isScheme(p, "music");
    }

    public static boolean isPicturePath(String p) {
        return isScheme(p, "pic");
    }

    public static boolean isVideoPath(String p) {
        return isScheme(p, "video");
    }

    public static boolean isBookmarkPath(String p) {
        return isScheme(p, "bookmark");
    }

    public static boolean isHistoryPath(String p) {
        return isScheme(p, "history");
    }

    public static boolean isWorkflowPath(String p) {
        return isScheme(p, "workflow");
    }

    public static boolean isAlbumPath(String p) {
        return isScheme(p, "album");
    }

    public static boolean isLocalAlbumPath(String p) {
        return startsWithIc(p, "album://local/");
    }

    public static boolean isAlbumBucketPath(String p) {
        return startsWithIc(p, "album://local/buckets/");
    }

    public static boolean isMediaAlbumPath(String p) {
        return startsWithIc(p, "album://audio/");
    }

    public static boolean isVideoAlbumPath(String p) {
        return startsWithIc(p, "album://video/");
    }

    public static boolean isVideoBucketPath(String p) {
        return startsWithIc(p, "album://video/buckets/");
    }

    public static boolean isBucketPath(String p) {
        return startsWithIc(p, "album://book/");
    }

    /** One of the media lists: music, video, pictures, books or their albums. */
    public static boolean isMediaKey(String p) {
        return isScheme(p, "music", "video", "pic", "book", "album");
    }

    public static boolean isArchivePath(String p) {
        return isZipPath(p) || (isLocalPath(p) && FileTypes.isArchiveFile(p));
    }

    // ---------- URLs ----------

    public static boolean isHttpUrl(String p) {
        return isScheme(p, "http", "https");
    }

    /** A scheme followed by "://" and no white space. */
    public static boolean isUrl(String p) {
        return hasScheme(p) && !p.trim().contains(" ");
    }

    public static boolean isValidUrl(String p) {
        return isHttpUrl(p) && Patterns.WEB_URL.matcher(p).matches();
    }

    /** Text such as "example.com/page" that becomes a web address once "http://" is put in front. */
    public static boolean isDomain(String p) {
        if (p == null) return false;
        String t = p.trim();
        return t.length() > 0 && !t.contains(" ") && !hasScheme(t) && t.contains(".") && Patterns.WEB_URL.matcher(t).matches();
    }

    // ---------- other checks ----------

    public static boolean isEmptyPath(String p) {
        return p == null || p.trim().length() == 0;
    }

    /** A location with its own scheme that is not a web page or a plain file. */
    public static boolean isVirtualPath(String p) {
        return hasScheme(p) && !startsWithIc(p, "file://");
    }

    /** An app location that opens in its own plugin: any scheme but web, content and file URLs. */
    public static boolean isPluginUrl(String p) {
        return isVirtualPath(p) && !isHttpUrl(p) && !isContentUri(p);
    }

    public static boolean isSearchPath(String p) {
        return isScheme(p, "localsearchall");
    }

    /** In a trash folder: ".Trash", ".Trash-1000", ".recycle", ".RecycleBin", ".globalTrash". */
    public static boolean isRecycleBinPath(String p) {
        return isLocalPath(p) && p.toLowerCase().matches(".*/\\.(global)?(trash|recycle)[^/]*(/.*)?");
    }

    public static boolean isSupportedPath(String p) {
        return isLocalPath(p) || isRemotePath(p);
    }

    public static boolean isWritablePath(String p) {
        return isLocalPath(p) ? new File(p).canWrite() || isDocumentPath(p) : isRemotePath(p);
    }

    public static boolean supportsResume(String p) {
        return isLocalPath(p) || isFtpPath(p) || isSmbPath(p) || isWebdavPath(p);
    }

    public static String toDisplayPath(String p) {
        String n = normalizePath(p);
        return n != null && n.startsWith("/storage/emulated/0") ? toAlternatePath(n) : n;
    }

    /** The private copy of a file kept under the old shared data directory. */
    public static String toPrivateDir(String p) {
        String shared = StoragePaths.hiddenDataDir;
        return p != null && shared != null && p.startsWith(shared) ? getAppDir() + p.substring(shared.length()) : p;
    }

    public static java.io.File findCachedThumbnail(String p) {
        return p == null ? null : com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache().get(p);
    }

    public static void checkUrl(String url) {
        if (!isHttpUrl(url)) throw new IllegalArgumentException("not a web address: " + url);
    }

    public static void checkFileName(String name) {
        if (isEmptyPath(name) || name.contains("/")) throw new IllegalArgumentException("bad file name: " + name);
    }

    public static void checkPath(String p) {
        if (!isRemotePath(p)) throw new IllegalArgumentException("not a server path: " + p);
    }

    // ---------- removable volumes shown as plugins ----------

    /** The roots of the removable volumes that are mounted now. */
    public static List<String> listPluginPaths() {
        List<String> list = new ArrayList<>();
        for (String r : getRootPaths()) if (isExternalSdPath(r)) list.add(r);
        return list;
    }

    public static boolean isCustomPlugin(String id) {
        return isLocalPath(id);
    }

    public static String getCustomPluginPath(String id) {
        return isCustomPlugin(id) ? id : null;
    }

    public static boolean isPluginPathValid(String p) {
        for (String r : listPluginPaths()) if (isSamePath(r, p)) return true;
        return false;
    }

    public static boolean isRemovedPlugin(String id) {
        return isCustomPlugin(id) && !isPluginPathValid(id);
    }

    public static List<FileItem2> getRemoteLocations() {
        return com.galnono.android.AppSettings2.getInstance().getNetdiskItems();
    }
}
