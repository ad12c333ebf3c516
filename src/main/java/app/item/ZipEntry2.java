package app.item;

import android.net.Uri;

import com.galnono.android.StoragePaths;
import com.galnono.android.utils.NativeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.TypedMap;
import file.filter.FileFilter;

public class ZipEntry2 extends FileItem2 {
    private boolean isDirectory = false;
    private long lastModified = 0;
    private long size = 0;
    public long unpackedSize = 0;
    public boolean encrypted = false;

    private String password;
    private String charset;

    private String entryPath;
    private String entryName = null;

    private File zipFile;
    private int fd;

    /**
     * Returns null for non-zip URIs. A negative native result is thrown as a RemoteException2
     * whose message is that error code.
     */
    public static ZipEntry2 open(String zipUri, String password, String charset) throws RemoteException2 {
        if (!PathUtils2.isZipPath(zipUri)) {
            return null;
        }

        String zipFilePath = getZipPath(zipUri);
        // entry path follows the first "/" after the "zip://" prefix
        int i = zipUri.indexOf("/", 6);
        String entryPath = (i > 0) ? zipUri.substring(i + 1) : null;

        int fd = NativeUtils.openZipFile(zipFilePath, password, charset);
        if (fd < 0) {
            LogUtil.logError("EEE", "open zip file failed, error:" + fd);
            throw new RemoteException2(fd + "");
        }

        ZipEntry2 zipEntry2 = new ZipEntry2(new File(zipFilePath), fd, entryPath, password, charset);
        // If the native size or encryption query throws, unpackedSize stays 0 and encrypted stays
        // false.
        try {
            zipEntry2.unpackedSize = NativeUtils.getCompressFileSize(fd);
            zipEntry2.encrypted = NativeUtils.compressFileEncrypted(fd) == 0 ? false : true;
        } catch (Throwable e) {
        }

        LogUtil.logError("EEE", "open zip file, unpack size:" + zipEntry2.unpackedSize + ", encryped:" + zipEntry2.encrypted);

        return zipEntry2;
    }

    public static String[] getCharsets() {
        return NativeUtils.getSupportedCharsets();
    }

    public static String getZipPath(String uri) {
        if (!PathUtils2.isZipPath(uri)) {
            return null;
        }

        String rest = uri.substring(6);
        if (AndroidUtils.isEmpty(rest)) {
            return null;
        }

        int i = rest.indexOf("/");
        return (i > 0) ? Uri.decode(rest.substring(0, i)) : Uri.decode(rest);
    }

    public static String toZipUri(String location) {
        return "zip://" + Uri.encode(location);
    }

    @Override
    public String getSubtitle() {
        // Fixed permission-style strings: one for folders, one for files.
        if (isDirectory)
            return "drwxr_xr_x";
        return "_rw_r__r__";
    }

    @Override
    public String getPath2() {
        return null;
    }

    @Override
    public boolean isDirectory2() {
        return isDirectory;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public List listAll() {
        return list(null, null);
    }

    @Override
    public boolean loadDir() {
        return false;
    }

    @Override
    public boolean reload() {
        return false;
    }

    @Override
    public boolean rename(String name) {
        return false;
    }

    @Override
    public void setLastModified(long l) {

    }

    @Override
    public void setTitle(String name) {

    }

    @Override
    public void setMimeType(String name) {

    }

    public void close() {
        LogUtil.logError("EEE", "close zip file:" + zipFile.getAbsolutePath() + ", fd:" + fd);
        NativeUtils.closeCompressFile(fd);
        fd = -1;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    public String getCharset() {
        return charset;
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    public String getPassword() {
        return password;
    }

    public int getFd() {
        return fd;
    }

    @Override
    public List list(FileFilter fileFilter, TypedMap subFolderParams) {
        List items = new LinkedList();
        NativeUtils.listFiles(fd, entryPath, new NativeUtils.ListItemCallback() {
            @Override
            public void onListItem(String name, boolean b, long size, long time) {
                // At the archive root the child path is just its name; deeper down it is
                // "parent/name". Metadata arrives in the callback, so children skip the lookup the
                // other constructor does.
                String path = AndroidUtils.isEmpty(entryPath) ? name : entryPath + "/" + name;
                items.add(new ZipEntry2(zipFile, fd, path, b, size, time, name, password, charset));
            }
        });
        return items;
    }

    @Override
    public boolean deleteQuietly() {
        return false;
    }

    public File getZipFile() {
        return zipFile;
    }

    @Override
    public boolean delete3(DeleteCallback deleteCallback) {
        return false;
    }

    public String getEntryPath() {
        return entryPath;
    }

    @Override
    public boolean loadFromCache() {
        return true;
    }

    public void setCharset(String charset) {
        this.charset = charset;
        // Also applies the charset to the shared native handle, so later listings decode names
        // with it.
        NativeUtils.setCharset(fd, charset);
    }

    @Override
    public String getIdentifier() {
        return getLocation();
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public String toUrl() {
        return getIdentifier();
    }

    @Override
    public InputStream openInputStream3(TypedMap options) {
        if (isDirectory)
            return null;

        List<String> objs = new ArrayList<>();
        objs.add(entryPath);

        // Each read uses a new timestamp-named subfolder of tmpDir, so repeated reads of the same
        // entry do not share a file.
        String targetDir = StoragePaths.tmpDir + "/" + System.currentTimeMillis();
        File targetFile = new File(targetDir + "/" + entryPath);
        // An entry path whose canonical location falls outside targetDir, such as one containing
        // "../" segments, returns null before anything is extracted.
        if (!isInsideDir(new File(targetDir), targetFile))
            return null;
        AndroidUtils.ensureDataDir();
        int res = NativeUtils.extractFiles(fd, targetDir, objs, new NativeUtils.ExtractProgressCallback() {
            @Override
            public int onExtractProgress2(long l, long l1) {
                return 0;
            }
        });

        // A negative native result means extraction failed, and no stream is opened.
        if (res < 0)
            return null;

        try {
            return new FileInputStream(targetFile);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isInsideDir(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // The separator is appended so that a sibling such as "/tmp/123x" does not match base
            // "/tmp/123". A target equal to the base folder is rejected too.
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public long getModifiedTime() {
        return 0;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        return entryName;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap options) {
        return null;
    }

    @Override
    public String getLocation() {
        // Rebuilds the URI with the encoded absolute archive path, in the same form that open()
        // and getZipPath parse.
        return "zip://" + Uri.encode(zipFile.getAbsolutePath()) + (AndroidUtils.isEmpty(entryPath) ? "" : ("/" + entryPath));
    }

    /**
     * Constructor used by open(). An empty entryPath is the archive root: a directory with a null
     * name. For "dir/x.txt", the parent is "dir" and the name is "x.txt". For "x.txt", the parent
     * is null. The parent is then listed to fill in the metadata. If no listed name matches, the
     * entry stays a file with size 0 and time 0.
     */
    private ZipEntry2(File path, int fd, String entryPath, String password, String charset) {
        zipFile = path;
        this.fd = fd;
        this.entryPath = entryPath;
        this.password = password;
        this.charset = charset;

        if (AndroidUtils.isEmpty(entryPath)) {
            isDirectory = true;
            entryName = null;
            return;
        }

        String parent = null;
        int i = entryPath.lastIndexOf("/");
        if (i > 0) {
            parent = entryPath.substring(0, i);
            entryName = entryPath.substring(i + 1);
        } else {
            entryName = entryPath;
        }

        // look up this entry in its parent folder to fill in type, time and size
        NativeUtils.listFiles(this.fd, parent, new NativeUtils.ListItemCallback() {
            @Override
            public void onListItem(String name, boolean b, long size, long l) {
                if (name.equals(entryName)) {
                    isDirectory = b;
                    lastModified = l;
                    ZipEntry2.this.size = size;
                }
            }
        });
    }

    /**
     * Constructor used by list(). Its metadata comes straight from the native listing callback.
     */
    private ZipEntry2(File path, int fd, String entryPath, boolean isDirectory, long size, long time, String name, String password, String charset) {
        zipFile = path;
        this.fd = fd;
        this.entryPath = entryPath;
        entryName = name;
        this.isDirectory = isDirectory;
        this.size = size;
        this.lastModified = time;
        this.password = password;
        this.charset = charset;
    }
}
