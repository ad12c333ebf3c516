/*
 * Wraps the native fvutils library: archive open, list, extract and create, byte encryption and
 * decryption, charset detection, ad filter rules, image pixel helpers and GIF frames. The static
 * initializer loads the library, points it at lib7za.so and copies a downloaded lib7za.so into
 * place on a background thread. It also fills three StoragePaths strings from native calls. Any
 * failure leaves loaded false, and most wrappers then return null. The private on* methods have no
 * Java callers and act as callbacks. Progress and list callbacks sit in SparseArrays keyed by an
 * id registered before a native call and removed after it. Output streams opened by onDocCreate
 * live in docStreams under increasing ids until onDocClose.
 */
package com.galnono.android.utils;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.SparseArray;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Random;

import app.item.FileItem2;
import app.item.FileSystemItem;
import app.util2.AndroidUtils;
import app.util2.FileLogger;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.RootShell;

public abstract class NativeUtils {
    /**
     * Listing callbacks keyed by the caller's id; access is guarded by locking the array itself,
     * as for the other two callback maps.
     */
    private static SparseArray<ListItemCallback> listCallbacks;
    private static SparseArray<ExtractProgressCallback> extractCallbacks;
    private static SparseArray<CompressProgressCallback> compressCallbacks;
    private static boolean loaded;
    /**
     * Caches a granted WRITE_SECURE_SETTINGS check; once true it is never reset.
     */
    private static boolean permissionGranted;
    private static Random random;
    /**
     * Open output streams keyed by document id; onDocCreate adds entries and onDocClose removes
     * them.
     */
    private static SparseArray<OutputStream> docStreams;
    /**
     * Next document id, starting at 10000000 and advanced by one per stream opened.
     */
    private static int docStreamId;
    /**
     * Last compress request id; compressFiles increments it before use, so the first id handed out
     * is 10001.
     */
    private static int compressRequestId;

    /**
     * The returned value is handed back to native code by onCreateProgress, which uses 1 when no
     * callback is registered or it throws.
     */
    public interface CompressProgressCallback {
        int onCompressProgress(long now, long total);
    }

    public interface ExtractProgressCallback {
        int onExtractProgress2(long now, long total);
    }

    /**
     * onGetListItem delivers modifyTime in milliseconds, converted from the seconds the native
     * side supplies.
     */
    public interface ListItemCallback {
        void onListItem(String name, boolean isDirectory, long size, long modifyTime);
    }

    static native void check(Context c);

    public static native long getCompressFileSize(int fd);

    public static native void applyImgStyle(ByteBuffer buf, int imgStyle, int color1, int color2, int color3);

    public static native void binaryImg(ByteBuffer bufIn, int w, int h, int threshold1, int[] threshold2);

    static native int closeGif(int handle);

    public static native int compressFileEncrypted(int fd);

    public static native void copyPixels(ByteBuffer buffIn, int x, int y, ByteBuffer buffOut, int size);

    static native void decrypt(Context c, byte[] d, byte[] d1, int id);

    public static native void disableOpenmpAffinity();

    static native void encrypt(Context c, byte[] in, byte[] out, int id);

    public static native int getCompressLibVersion();

    static native int getGifFrame(int handle, int frameIndex, ByteBuffer buffer);

    static native String getStatInfo(byte[] p);

    public static native void loadAdFilterRules(byte[] p);

    public static native int needBlock(byte[] rule, byte[] u, int t, int p);

    public static native void disableFilterRules(byte[] ruleIds);

    private static native byte[] nativeDetectCharset(byte[] data);

    private static native byte[] nativeGetSupportCharsets();

    public static native int openCompressFile(byte[] zipPath, byte[] key, byte[] charset);

    static native int openGif(byte[] path, byte[] info);

    public static native void setCompressLibPath(byte[] p);

    public static native void closeCompressFile(int fd);

    private static native int createCompressFile(int id, byte[] path, byte[] fileNames, int count, byte[] password);

    private static native int extractCompressFile(int id, byte[] path, byte[] fileNames, int count);

    private static native int listCompressFile(int id, byte[] path);

    private static native byte[] getAccessToken(Context c);

    private static native byte[] getAccessToken2(Context c);

    private static native byte[] getAdFilterCss(byte[] url);

    public static native byte[] getBApiString(Context c);

    public static native byte[] getBString(Context c);

    public static native byte[] getBSeString(Context c);

    // API keys kept in the native library.
    public static native String m();

    public static native String j();

    private static native void setCompressFileCharset(int fd, byte[] charset);

    private static native void setCompressFilePassword(int fd, byte[] password);

    static {
        // loaded is set only after the library loads and the compress library path is set.
        try {
            System.loadLibrary("fvutils");
            setCompressLibPath((StoragePaths.filesDirPath + "/lib7za.so").getBytes());
            loaded = true;
            // Copies the downloaded 7z library into the files directory only when no installed
            // copy exists and a downloaded one does.
            new Thread() {
                @Override
                public void run() {
                    try {
                        File installedLib = new File(StoragePaths.filesDirPath + "/lib7za.so");
                        File downloadedLib = new File(StoragePaths.externalFilesDir + "/data/downloadLib/lib7za.so");
                        if (installedLib.exists() || !downloadedLib.exists()) {
                            return;
                        }
                        FileUtils.copyStreamToFileRaw(new FileInputStream(downloadedLib), installedLib);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            // These reads come after loaded is set, so if any of them throws, the catch block sets
            // loaded back to false.
            StoragePaths.defaultText = new String(getBString(FooApp.context));
            StoragePaths.lastQuery = new String(getBApiString(FooApp.context));
            StoragePaths.lastTag = new String(getBSeString(FooApp.context));
        } catch (Throwable t) {
            t.printStackTrace();
            FileLogger.log("fvutils load failed.");
            LogUtil.logErrorForce("NativeUtils", "fvutils load failed.");
            loaded = false;
        }
        // These fields are set whether or not loading succeeded, so the callback maps and streams
        // map exist even when loaded is false.
        permissionGranted = false;
        random = new Random();
        listCallbacks = new SparseArray();
        extractCallbacks = new SparseArray();
        compressCallbacks = new SparseArray();
        compressRequestId = 10000;
        docStreamId = 10000000;
        docStreams = new SparseArray();
    }

    /**
     * Creates an archive at zipfile from files and returns the native result, or -1 when encoding
     * or the native call throws. Names are joined with the ==fv====fv== separator, each with a
     * trailing slash dropped, and the count is passed alongside. For example ["a/", "b.txt"]
     * becomes "a==fv====fv==b.txt" with count 2. A null or empty list sends null names and a count
     * of 0.
     */
    public static int compressFiles(String zipfile, String password, List<String> files, CompressProgressCallback callback) {
        int count = 0;
        StringBuilder stringBuilder;
        if (files != null && files.size() > 0) {
            count = files.size();
            stringBuilder = new StringBuilder();
            // File names are passed to native code joined by a separator
            for (int i = 0; i < files.size(); i++) {
                if (i > 0) {
                    stringBuilder.append("==fv====fv==");
                }
                String name = files.get(i);
                if (files.get(i).endsWith("/")) {
                    stringBuilder.append(name, 0, name.length() - 1);
                } else {
                    stringBuilder.append(name);
                }
            }
        } else {
            stringBuilder = null;
        }
        try {
            int compressRequestId2;
            // The id is taken and the callback registered under one lock, so concurrent calls get
            // distinct ids and onCreateProgress can find the callback during the native call.
            synchronized (compressCallbacks) {
                compressRequestId2 = compressRequestId + 1;
                compressRequestId = compressRequestId2;
                compressCallbacks.put(compressRequestId2, callback);
            }
            int ret = createCompressFile(compressRequestId2, zipfile.getBytes("UTF-8"), stringBuilder == null ? null : stringBuilder.toString().getBytes("UTF-8"), count, password != null ? password.getBytes("UTF-8") : null);
            // Unregistered once createCompressFile returns, so the id no longer maps to this
            // callback.
            synchronized (compressCallbacks) {
                compressCallbacks.remove(compressRequestId2);
            }
            return ret;
        } catch (Exception e) {
            return -1;
        }
    }

    public static byte[] decryptData(byte[] in) {
        return decryptInternal(in, 0);
    }

    /**
     * Returns null unless the library loaded and the input length is a multiple of 16; 32 bytes
     * pass, 20 do not. The output array has the same length as the input.
     */
    private static byte[] decryptInternal(byte[] in, int id) {
        if (!loaded || in.length % 16 != 0) {
            return null;
        }
        byte[] out = new byte[in.length];
        decrypt(FooApp.context, in, out, id);
        return out;
    }

    /**
     * Synchronized on the class, like getSupportedCharsets. Null or empty data gives UTF-8 without
     * a native call. The result is null when unloaded, when the native answer is empty, or on
     * error. gb18030 and GB2312 answers, in any letter case, are reported as GBK.
     */
    public static synchronized String detectCharset(byte[] data) {
        if (!loaded) {
            return null;
        }
        try {
            if (data == null || data.length == 0) {
                return "UTF-8";
            }
            byte[] bytes = nativeDetectCharset(data);
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            String charset = new String(bytes, "UTF-8");
            if (!charset.equalsIgnoreCase("gb18030") && !charset.equalsIgnoreCase("GB2312")) {
                return charset;
            }
            return "GBK";
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] encryptData(byte[] in) {
        return encryptInternal(in, 0);
    }

    private static byte[] encryptInternal(byte[] in, int id) {
        return encryptBytes(in, id, true);
    }

    /**
     * Works like decryptInternal, except that the multiple-of-16 length check runs only when
     * checkBlock is true, so passing false accepts any length.
     */
    public static byte[] encryptBytes(byte[] in, int id, boolean checkBlock) {
        if (!loaded) {
            return null;
        }
        if (checkBlock && in.length % 16 != 0) {
            return null;
        }
        byte[] out = new byte[in.length];
        encrypt(FooApp.context, in, out, id);
        return out;
    }

    /**
     * Extracts fileNames from the archive at zipPath, joining names with the same separator and
     * trailing-slash rule as compressFiles. A null or empty list sends null names and a count of
     * 0. The caller supplies id, which keys the callback for onExtractProgress. The id must not be
     * in use by another extraction running at the same time, since put replaces the stored
     * callback.
     */
    public static int extractFiles(int id, String zipPath, List<String> fileNames, ExtractProgressCallback callback) {
        byte[] nameBytes = null;
        StringBuilder builder = null;
        int count = 0;
        if (fileNames != null && fileNames.size() > 0) {
            count = fileNames.size();
            builder = new StringBuilder();
            for (int i = 0; i < fileNames.size(); i++) {
                if (i > 0) {
                    builder.append("==fv====fv==");
                }
                String fileName = fileNames.get(i);
                if (fileNames.get(i).endsWith("/")) {
                    builder.append(fileName, 0, fileName.length() - 1);
                } else {
                    builder.append(fileName);
                }
            }
        }
        try {
            synchronized (extractCallbacks) {
                NativeUtils.extractCallbacks.put(id, callback);
            }
            // A trailing slash on the archive path is dropped, so "x.zip/" becomes "x.zip".
            if (zipPath != null && zipPath.endsWith("/")) {
                zipPath = zipPath.substring(0, zipPath.length() - 1);
            }
            if (builder != null) {
                nameBytes = builder.toString().getBytes("UTF-8");
            }
            int ret = extractCompressFile(id, zipPath == null ? null : zipPath.getBytes("UTF-8"), nameBytes, count);
            synchronized (extractCallbacks) {
                NativeUtils.extractCallbacks.remove(id);
            }
            return ret;
        } catch (Throwable e) {
            return -1;
        }
    }

    public static String getAdFilterCssText(byte[] url) {
        try {
            // Non-empty native bytes are returned as Base64 with flag 2 (NO_WRAP), so the text has
            // no line breaks; empty, null or failing results give null.
            byte[] res = getAdFilterCss(url);
            if (res == null || res.length == 0) {
                return null;
            }
            return Base64.encodeToString(res, 2);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAccessTokenText() {
        if (!loaded) {
            return null;
        }
        // The native bytes pass through decodes before becoming a string.
        return decodes(getAccessToken(FooApp.context));
    }

    /**
     * Prefers the root shell's file info, formatted as typeTag, sortIndex and position separated
     * by spaces. When that lookup returns null or throws, the native getStatInfo is asked with the
     * UTF-8 path. An empty path or any throwable gives null.
     */
    public static String getFileStatInfo(String abpath) {
        try {
            if (AndroidUtils.isEmpty(abpath)) {
                return null;
            }
            FileSystemItem item = null;
            try {
                item = RootShell.getFileInfoWith(abpath, false);
            } catch (Exception ignored) {
            }
            if (item != null) {
                return item.typeTag + " " + item.sortIndex + " " + item.position;
            }
            byte[] bytes = abpath.getBytes("UTF-8");
            if (bytes == null) {
                return null;
            }
            return getStatInfo(bytes);
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Splits the native UTF-8 list on the same ==fv====fv== separator used for file names; null
     * when unloaded, when the list is empty or on error.
     */
    public static synchronized String[] getSupportedCharsets() {
        if (!loaded) {
            return null;
        }
        try {
            byte[] charsets = nativeGetSupportCharsets();
            if (charsets == null) {
                return null;
            }
            if (charsets.length == 0) {
                return null;
            }
            return new String(charsets, "UTF-8").split("==fv====fv==");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAccessToken2Text() {
        if (!loaded) {
            return null;
        }
        return decodes(getAccessToken2(FooApp.context));
    }

    // Swaps each pair of adjacent bytes in place
    private static String decodes(byte[] b) {
        if (b == null) {
            return null;
        }
        if (b.length < 2) {
            return null;
        }
        for (int i = 1; i < b.length; i += 2) {
            byte t = b[i - 1];
            b[i - 1] = b[i];
            b[i] = t;
        }
        return new String(b);
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Looks up the callback registered by compressFiles for id and returns its answer, or 1 when
     * none is registered or it throws.
     */
    private static int onCreateProgress(int id, long now, long total) {
        int result = 1;
        try {
            CompressProgressCallback callback;
            synchronized (compressCallbacks) {
                callback = compressCallbacks.get(id);
            }
            if (callback != null) {
                result = callback.onCompressProgress(now, total);
            }
            return result;
        } catch (Throwable e) {
            return 1;
        }
    }

    /**
     * The stream is removed from the map before it is closed, so a later write or seek on the same
     * id returns -1.
     */
    private static void onDocClose(int fid) {
        try {
            OutputStream outputStream;
            synchronized (docStreams) {
                outputStream = docStreams.get(fid);
                docStreams.remove(fid);
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Throwable th) {
        }
    }

    /**
     * With readMode 0, opens an output stream for path and returns its new id. Any other mode
     * returns 0 when fileItem.loadDir() is true or path is an existing directory, and -1
     * otherwise. Any exception also gives -1.
     */
    private static int onDocCreate(byte[] pathBytes, int readMode) {
        try {
            String path = new String(pathBytes, "UTF-8");
            FileItem2 fileItem = FileItem2.create(path);
            int fid;
            if (readMode == 0) {
                OutputStream outputStream = fileItem.openOutputStream2(null);
                if (outputStream != null) {
                    synchronized (docStreams) {
                        // The id is read and advanced under the lock, so each stream gets its own
                        // id.
                        fid = docStreamId;
                        docStreams.put(fid, outputStream);
                        docStreamId = fid + 1;
                    }
                    return fid;
                }
            } else {
                File file = new File(path);
                if (fileItem.loadDir() || (file.exists() && file.isDirectory())) {
                    return 0;
                }
            }
            return -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * whence 0 sets the position to offset, 1 adds offset to the current position, and 2 adds it
     * to the file size; for example, whence 2 with offset -10 on a 100-byte file moves to 90 and
     * returns 90. Unknown ids, streams without a FileChannel, other whence values and errors give
     * -1.
     */
    private static long onDocSeek(int fid, long offset, int whence) {
        try {
            OutputStream outputStream;
            synchronized (docStreams) {
                outputStream = docStreams.get(fid);
            }
            if (outputStream == null) {
                return -1;
            }
            FileChannel fileChannel = null;
            if (outputStream instanceof ParcelFileDescriptor.AutoCloseOutputStream) {
                fileChannel = ((ParcelFileDescriptor.AutoCloseOutputStream) outputStream).getChannel();
            } else if (outputStream instanceof FileOutputStream) {
                fileChannel = ((FileOutputStream) outputStream).getChannel();
            }
            if (fileChannel == null) {
                return -1;
            }
            if (whence == 0) {
                fileChannel.position(offset);
                return offset;
            } else if (whence == 1) {
                offset += fileChannel.position();
                fileChannel.position(offset);
                return offset;
            } else if (whence == 2) {
                offset += fileChannel.size();
                fileChannel.position(offset);
                return offset;
            } else {
                return -1;
            }
        } catch (Throwable th) {
            return -1;
        }
    }

    /**
     * Writes the whole array and returns its length; an unknown id or a failed write gives -1.
     */
    private static int onDocWrite(int fid, byte[] data) {
        int written = -1;
        try {
            OutputStream outputStream;
            synchronized (docStreams) {
                outputStream = docStreams.get(fid);
            }
            if (outputStream != null) {
                outputStream.write(data);
                written = data.length;
            }
            return written;
        } catch (Throwable th) {
            return -1;
        }
    }

    /**
     * Looks up the callback registered by extractFiles for id and returns its answer, or 1 when
     * none is registered or it throws.
     */
    private static int onExtractProgress(int id, long now, long total) {
        int result = 1;
        try {
            ExtractProgressCallback callback;
            synchronized (extractCallbacks) {
                callback = extractCallbacks.get(id);
            }
            if (callback != null) {
                result = callback.onExtractProgress2(now, total);
            }
            return result;
        } catch (Throwable e) {
            return 1;
        }
    }

    /**
     * modifyTime arrives in seconds and is widened to long before multiplying by 1000, so the
     * product cannot overflow int; 86400 becomes 86400000. Anything the callback throws is
     * swallowed.
     */
    private static void onGetListItem(int id, byte[] filePath, boolean isDir, long fileSize, int modifyTime) {
        ListItemCallback callback;
        synchronized (listCallbacks) {
            callback = listCallbacks.get(id);
        }
        if (callback != null) {
            try {
                callback.onListItem(new String(filePath, "UTF-8"), isDir, fileSize, ((long) modifyTime) * 1000);
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Keeps callback registered under id for the length of the native listing, and onGetListItem
     * passes each entry to it. Nothing is returned, and exceptions are swallowed.
     */
    public static void listFiles(int id, String zipPath, ListItemCallback callback) {
        try {
            synchronized (listCallbacks) {
                listCallbacks.put(id, callback);
            }
            if (zipPath != null && zipPath.endsWith("/")) {
                zipPath = zipPath.substring(0, zipPath.length() - 1);
            }
            listCompressFile(id, zipPath == null ? null : zipPath.getBytes("UTF-8"));
            synchronized (listCallbacks) {
                listCallbacks.remove(id);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized on the class. Returns the native handle, or -1 when zipPath is null or encoding
     * fails; key and encoding may be null.
     */
    public synchronized static int openZipFile(String zipPath, String key, String encoding) {
        try {
            int ret = openCompressFile(zipPath.getBytes("UTF-8"), key == null ? null : key.getBytes("UTF-8"), encoding == null ? null : encoding.getBytes("UTF-8"));
            LogUtil.logError("EEE", "open zip file:" + zipPath + ", fd:" + ret);
            return ret;
        } catch (Exception e) {
            LogUtil.logErrorThrowable("EEE", "open zipFile exception", e);
            return -1;
        }
    }

    /**
     * Asks the package manager first and caches a grant (checkPermission result 0). Otherwise it
     * returns what RootShell.setSecureSettings(true) reports, without caching that result.
     */
    public static boolean hasWriteSecureSettings() {
        if (permissionGranted) {
            return true;
        }
        boolean granted = FooApp.context.getPackageManager().checkPermission("android.permission.WRITE_SECURE_SETTINGS", FooApp.context.getPackageName()) == 0;
        permissionGranted = granted;
        if (granted) {
            return true;
        }
        return RootShell.setSecureSettings(true);
    }

    /**
     * A null charset is passed to native code as null, and encoding errors are ignored.
     */
    public static void setCharset(int fd, String charset) {
        try {
            setCompressFileCharset(fd, charset == null ? null : charset.getBytes("UTF-8"));
        } catch (Exception e) {
        }
    }

    /**
     * A null password is passed to native code as null, and encoding errors are ignored.
     */
    public static void setPassword(int fd, String password) {
        try {
            setCompressFilePassword(fd, password == null ? null : password.getBytes("UTF-8"));
        } catch (Exception e) {
        }
    }

    /**
     * Runs the native check only when the library loaded, ignoring anything it throws.
     */
    public static void checkNative() {
        if (loaded) {
            try {
                check(FooApp.context);
            } catch (Throwable th) {
            }
        }
    }
}
