/*
 * Collects static file helpers for formatting sizes and percentages, opening, reading and writing
 * java.io files and streams, deleting trees of java.io files or FileItem2 entries, digesting file
 * content, naming APK exports, reading storage statistics and finding media durations. The byte
 * and string writers route through openOutputStreamMode, which creates missing parent directories,
 * and they close streams in finally blocks. Several readers return null or swallow exceptions
 * instead of throwing, so callers must check results. updateDigestFromFile feeds each chunk it
 * reads to a ByteSink; DigestSink accumulates those chunks and toHex renders the final digest.
 */
package app.util2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import org.apache.commons.io.Charsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.List;

import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.RemoteException2;
import app.source.LocalFile;
import com.galnono.android.StoragePaths;
import file.filter.FileFilter;
import lombok.SneakyThrows;
import app.task.CancelChecker;
import callback.ProgressListener;

/**
 * Abstract so it cannot be instantiated directly; every method of the class itself is static.
 */
public abstract class FileUtils {
    /**
     * Shared formatter giving two decimal places, used by formatSizeWithThreshold for scaled sizes
     * such as 1.50.
     */
    public static final DecimalFormat percentFormat = new DecimalFormat("0.00");
    /**
     * Groups digits in threes, so 1234567 formats as 1,234,567 with the locale's grouping
     * separator.
     */
    public static final DecimalFormat countFormat = new DecimalFormat("###,###,###");

    /**
     * Returns a percentage from 0 to 100, with finer precision near the ends; a non-positive done
     * or total yields 0.
     */
    public static float computePercent(long done, long total) {
        if (done <= 0 || total <= 0) {
            return 0.0f;
        }
        float percent = ((float) (done) / ((float) total));
        if (0.0f == percent) {
            return 0.0f;
        }
        // Below 1% one decimal is kept: 1 of 1000 gives 0.001, times 1000 rounds to 1, divided by
        // 10 gives 0.1.
        if (((double) percent) < 0.01d) {
            return ((float) Math.round(percent * 1000f)) / 10f;
        }
        // Above 99% the value is truncated, not rounded: 999 of 1000 gives 99.9, shown as 99, so
        // 100 appears only when done reaches total.
        if (((double) percent) > 0.99d) {
            return (float) ((int) (100f * percent));
        }
        // Between the two bands ordinary rounding applies, e.g. 333 of 1000 gives 33.
        return (float) Math.round(100f * percent);
    }

    /**
     * Uses available() on the opened raw resource as its size; -1 comes back when opening or
     * reading fails.
     */
    public static int getRawResourceSize(Context context, int rawResId) {
        int size = -1;
        try {
            InputStream is = context.getResources().openRawResource(rawResId);
            size = is.available();
            is.close();
            return size;
        } catch (Exception e) {
            e.printStackTrace();
            return size;
        }
    }

    // Largest binary unit not above the given size; the top unit is 1000 GB
    public static long getUnitScale(long sizeBytes) {
        // 1073741824000 is 1000 × 2^30, so sizes from 1000 GB upward are divided by this value
        // rather than 2^40.
        if (sizeBytes >= 1073741824000L) {
            return 1073741824000L;
        }
        if (sizeBytes >= 1073741824L) {
            return 1073741824L;
        }
        if (sizeBytes >= 1048576L) {
            return 1048576L;
        }
        if (sizeBytes >= 1024L) {
            return 1024L;
        }
        // Below 1024 bytes the scale is 1, so the value is printed as plain bytes.
        return 1;
    }

    /**
     * Thresholds match getUnitScale, so passing its result yields the matching unit; when the
     * language code is RU, the K, M, G and T suffixes end in the escaped character instead of B,
     * and plain bytes stay B.
     */
    public static String getUnitSuffix(long scale) {
        if ("RU".equalsIgnoreCase(LocaleUtils.getLanguage())) {
            if (scale >= 1073741824000L) {
                return "T\u0431"; //TB
            }
            if (scale >= 1073741824L) {
                return "G\u0431"; //GB
            }
            if (scale >= 1048576L) {
                return "M\u0431"; //MB
            }
            if (scale >= 1024L) {
                return "K\u0431"; //KB
            }
            return "B";
        }
        if (scale >= 1073741824000L) {
            return "TB";
        }
        if (scale >= 1073741824L) {
            return "GB";
        }
        if (scale >= 1048576L) {
            return "MB";
        }
        if (scale >= 1024L) {
            return "KB";
        }
        return "B";
    }

    public static String formatSize(long bytes) {
        return formatSizeWithThreshold(bytes, 1);
    }

    /**
     * Sizes at or above threshold get two decimals, smaller ones are truncated to whole units:
     * 1536 bytes with threshold 1 gives 1.50KB, with threshold 2000 gives 1KB. formatSize uses
     * threshold 1, so 0 bytes prints as 0B.
     */
    public static String formatSizeWithThreshold(long bytes, long threshold) {
        if (bytes < 0) {
            return "N/A";
        }
        double size = (double) bytes;
        long scale = getUnitScale(bytes);
        if (size >= threshold) {
            return percentFormat.format(size / scale) + getUnitSuffix(scale);
        }
        return ((long) (size / scale)) + getUnitSuffix(scale);
    }

    /**
     * Reports true when loadFromCache() is false or the listing has no children; a
     * RemoteException2 makes it return false.
     */
    public static boolean isEmptyDirectory(FileItem2 dir) {
        try {
            if (!dir.loadFromCache()) {
                return true;
            }
            List<FileItem2> children = dir.listAll();
            if (0 == children.size()) {
                return true;
            }
            return false;
        } catch (RemoteException2 e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when the path already exists or mkdirs creates it together with missing parents; any
     * Throwable yields false.
     */
    public static boolean ensureDirectory(String path) {
        try {
            File dirFile = new File(path);
            if (dirFile.exists() || dirFile.mkdirs()) {
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only when the share folder fails loadFromCache() is it reloaded and the .nomedia entry's
     * metadata loaded; RemoteException2 is rethrown as IOException so callers handle one checked
     * type.
     */
    public static void ensureNoMediaFile() throws IOException {
        LocalFile folder = LocalFile.fromPath(StoragePaths.imageShareDir);
        try {
            if (!folder.loadFromCache()) {
                folder.reload();
                LocalFile noMedia = LocalFile.fromPath(StoragePaths.imageShareDir + "/.nomedia");
                noMedia.loadMetadata();
            }
        } catch (RemoteException2 e1) {
            e1.printStackTrace();
            throw new IOException(e1);
        }
    }

    /**
     * The checks run in order so the error names the first problem: missing file gives
     * FileNotFoundException, then directory, then unreadable.
     */
    public static FileInputStream openInputChecked(File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("File '" + file + "' does not exist");
        }
        if (file.isDirectory()) {
            throw new IOException("File '" + file + "' exists but is a directory");
        }
        if (!file.canRead()) {
            throw new IOException("File '" + file + "' cannot be read");
        }
        return new FileInputStream(file);
    }

    public static FileOutputStream openOutputStream(File file) {
        return openOutputStreamMode(file, false);
    }

    @SneakyThrows
    public static FileOutputStream openOutputStreamMode(File file, boolean append) {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + file + "' exists but is a directory");
            }
            if (!file.canWrite()) {
                throw new IOException("File '" + file + "' cannot be written to");
            }
        } else {
            File parent = file.getParentFile();
            // mkdirs returns false when the directory already exists, so isDirectory separates
            // that case from a real failure; a path with no parent skips this step.
            if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("Directory '" + parent + "' could not be created");
            }
        }
        return new FileOutputStream(file, append);
    }

    /**
     * Allocates exactly getSize() bytes and loops because read may return fewer bytes than asked;
     * a short stream leaves the tail zero-filled. Null comes back when loadFromCache() is false or
     * any exception occurs.
     */
    public static byte[] readFileBytes(String path) {
        InputStream in = null;
        byte[] bytes = null;
        try {
            FileItem2 fileItem = FileItem2.create(path);
            if (!fileItem.loadFromCache()) {
                return null;
            }
            bytes = new byte[(int) fileItem.getSize()];
            in = fileItem.openInputStream3(null);
            int off = 0;
            while (off < bytes.length) {
                int n = in.read(bytes, off, bytes.length - off);
                if (n <= 0) {
                    break;
                }
                off += n;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e2) {
                }
            }
        }
        return bytes;
    }

    public static String readFileText(File file) throws IOException {
        return readFileTextEncoded(file, null);
    }

    /**
     * The stream opened here is closed by readStreamText whether or not decoding succeeds.
     */
    public static String readFileTextEncoded(File file, String encoding) throws IOException {
        return readStreamText(openInputChecked(file), encoding);
    }

    /**
     * Starts with a 1 MiB buffer and doubles it whenever full, then trims to the bytes read: a 1.5
     * MiB stream fills 1 MiB, grows to 2 MiB, reads the rest and returns a 1.5 MiB copy. An empty
     * stream returns null, not an empty array, and the stream is always closed.
     */
    public static byte[] readStreamBytes(InputStream in) throws IOException {
        int sz = 1048576;
        int start = 0;
        byte[] bytes = new byte[sz];
        try {
            while (true) {
                int read = in.read(bytes, start, sz - start);
                if (read <= 0) {
                    break;
                }
                start += read;
                if (start >= sz) {
                    byte[] bytes2 = new byte[sz * 2];
                    System.arraycopy(bytes, 0, bytes2, 0, start);
                    bytes = bytes2;
                    sz *= 2;
                }
            }
            if (start <= 0) {
                return null;
            }
            if (start >= sz) {
                return bytes;
            }

            byte[] bytes3 = new byte[start];
            System.arraycopy(bytes, 0, bytes3, 0, start);
            return bytes3;
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    public static String readStreamText(InputStream in, String encoding) throws IOException {
        try {
            return StreamUtils.toString(in, encoding);
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    /**
     * An existing file of the expected length is kept and true returned without reading the
     * stream; .so and .jar files are then made read-only if writable. Any other existing file is
     * deleted and rewritten. A length of -1 skips the final size check.
     */
    public static boolean saveStream(InputStream inputStream, String path, long length, ProgressListener listener) {
        File file = new File(path);
        if (file.exists()) {
            if (file.length() == length) {
                if (file.canWrite()) {
                    if (path.endsWith(".so") || path.endsWith(".jar")) {
                        file.setReadOnly();
                    }
                }
                return true;
            }
            file.delete();
        }
        LogUtil.logError("FileUtils", "saveRawFiles path " + path);
        File dir = new File(PathUtils2.getParentPath(path));
        dir.mkdirs();
        OutputStream out = null;
        // set once the copy has finished; a failed copy leaves no partial file
        boolean copied = false;
        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int bytesread = 0, bytesRead = 0;
            while ((bytesread = inputStream.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, bytesread);
                bytesRead += bytesread;
                if (listener != null) {
                    // The listener gets the expected total and the running byte count after each
                    // chunk of up to 8192 bytes.
                    listener.onProgress(length, bytesRead);
                }
            }
            out.flush();
            out.close();
            copied = true;
            // A size mismatch deletes the file here; copied is already true, so the finally block
            // does not delete a second time.
            if (bytesRead != length && length != -1) {
                new File(path).delete();
                return false;
            }
            // Each successfully written file ends up read-only.
            file.setReadOnly();
            return true;
        } catch (Exception e) {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e1) {
                }
            }
            e.printStackTrace();
        } finally {
            // Reached with copied false only when an exception interrupted the copy, so the
            // partial file is removed.
            if (!copied) {
                new File(path).delete();
            }
        }
        return false;
    }

    /**
     * Receives each chunk read by updateDigestFromFile; only offset to offset+length of the array
     * is valid for that call.
     */
    public static interface ByteSink {
        void update(byte[] bytes, int offset, int length);
    }

    @SneakyThrows
    public static void updateDigestFromFile(String path, CancelChecker checker, ByteSink sink) {
        byte[] buffer = new byte[16 * 1024];
        InputStream in = null;
        try {
            in = FileItem2.create(path).openInputStream3(null);
            for (; ; ) {
                int len = in.read(buffer);
                if (len <= 0) {
                    break;
                }
                if (null != checker && checker.isCancelled()) {
                    break;
                }
                sink.update(buffer, 0, len);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Overwrites the file using the platform default charset.
     */
    public static void writeText(File file, CharSequence text) {
        writeTextWithCharset(file, text, Charset.defaultCharset(), false);
    }

    public static void writeTextWithCharset(File file, CharSequence text,
                                            Charset charset, boolean append) {
        writeStringWithCharset(file, text == null ? null : text.toString(),
                charset, append);
    }

    /**
     * Every failure, including failure to open, is swallowed, so callers cannot tell whether the
     * bytes were written; missing parent directories are created by openOutputStream.
     */
    public static void writeBytesToPath(String path, byte[] data) {
        FileOutputStream out = null;
        try {
            out = FileUtils.openOutputStream(new File(path));
            out.write(data);
        } catch (Exception e) {
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e1) {
            }
        }
    }

    public static void writeBytes(File file, byte[] bytes)
            throws IOException {
        writeBytesMode(file, bytes, false);
    }

    /**
     * close() inside the try lets a close failure propagate; the finally close covers the
     * exception path, and closing an already closed stream has no effect under the Closeable
     * contract.
     */
    public static void writeBytesMode(File file, byte[] bytes,
                                      boolean append) throws IOException {
        OutputStream out = null;
        try {
            out = openOutputStreamMode(file, append);
            out.write(bytes);
            out.close();
        } finally {
            StreamUtils.closeQuietly(out);
        }
    }

    public static void writeStringFile(File file, String data) {
        writeStringWithCharset(file, data, Charset.defaultCharset(), false);
    }

    public static void writeStringWithCharsetName(File file, String data,
                                                  String charsetName) {
        writeStringWithCharsetNameMode(file, data, charsetName, false);
    }

    /**
     * Rejects any name containing one of the nine listed characters, e.g. "a:b" or "x/y" return
     * false.
     */
    public static boolean isValidFileName(String name) {
        char[] invalid = {'*', '\"', ':', '?', '<', '>', '|', '\\', '/'};
        for (char ch : invalid) {
            if (name.indexOf(ch) >= 0) {
                return false;
            }
        }
        return true;
    }

    public static void writeStringWithCharsetNameMode(File file,
                                                      String data, String charsetName, boolean append) {
        writeStringWithCharset(file, data, Charsets.toCharset(charsetName),
                append);
    }

    /**
     * Deletes the directory's contents but keeps the directory; it returns true even if deletions
     * fail.
     */
    public static boolean clearDirectory(File dir) {
        try {
            deleteFiles(dir.listFiles());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public static void writeStringWithCharset(File file, String data,
                                              Charset charset, boolean append) {
        // The stream is opened, creating missing parent directories, before any data is encoded.
        writeStringToStream(openOutputStreamMode(file, append), data, charset);
    }

    /**
     * FileItem2 counterpart of clearDirectory: removes the children, keeps the entry, and returns
     * true even after an exception.
     */
    public static boolean clearEntry(FileItem2 dir) {
        try {
            List<FileItem2> sub = dir.listAll();
            deleteEntries(sub);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Closes the stream it is given, so callers must not write to it afterwards.
     */
    @SneakyThrows
    public static void writeStringToStream(OutputStream out, String data,
                                           Charset charset) {

        try {
            StreamUtils.write(data, out, charset);
            out.close();
        } finally {
            StreamUtils.closeQuietly(out);
        }
    }

    /**
     * Deletes entries in the image share directory whose title ends in .jpg or .png, a
     * case-sensitive test, and only when the directory passes loadFromCache().
     */
    public static void deleteMediaImages() {
        try {
            LocalFile dir = LocalFile.fromPath(StoragePaths.imageShareDir);
            if (dir.loadFromCache()) {
                List<FileItem2> files = dir.list(new FileFilter() {
                    public boolean isImage(FileItem2 file) {
                        return (file.getTitle2().endsWith(".jpg")
                                || (file.getTitle2().endsWith(".png")));
                    }

                    // The filter receives ExtraItem and casts it to FileItem2, so every listed
                    // item must be a FileItem2.
                    @Override
                    public boolean accept(ExtraItem item) {
                        return isImage((FileItem2) item);
                    }
                }, null);
                if (files != null) {
                    for (FileItem2 file : files) {
                        file.deleteQuietly();
                    }
                }
            }
        } catch (RemoteException2 e) {
            e.printStackTrace();
            FileLogger.logException(e);
        }
    }

    /**
     * Swallows any Throwable, not just IOException, so a failing close never masks the caller's
     * own result or exception.
     */
    public static void closeQuietly(InputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (Throwable ioe) {
            }
        }
    }

    public static void closeOutputQuietly(OutputStream output) {
        if (output != null) {
            try {
                output.close();
            } catch (Throwable ioe) {
            }
        }
    }

    public static void closeReaderQuietly(Reader input) {
        if (input != null) {
            try {
                input.close();
            } catch (Throwable ioe) {
            }
        }
    }

    /**
     * Emits two lowercase hex digits per byte, high nibble first: 0xAB gives "ab", 0x0F gives
     * "0f", so the result is twice the array length.
     */
    public static String toHex(byte[] digest) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < digest.length; ++i) {
            int hi = (digest[i] >>> 4) & 0xF;
            for (int j = 0; j < 2; ++j) {
                if (hi >= 0 && hi <= 9) {
                    buf.append((char) ('0' + hi));
                } else {
                    buf.append((char) ('a' + hi - 10));
                }
                hi = digest[i] & 0x0F;
            }
        }
        return buf.toString();
    }

    /**
     * Accumulates chunks into a MessageDigest for the named algorithm; the constructor throws
     * NoSuchAlgorithmException for an unknown name.
     */
    public static class DigestSink implements ByteSink {

        byte[] digestBytes;
        MessageDigest mdInstance = null;

        public DigestSink(String alg) throws NoSuchAlgorithmException {
            mdInstance = MessageDigest.getInstance(alg);
        }

        /**
         * MessageDigest.digest() resets the digest, so the result is cached and repeated calls,
         * including toString, return the same bytes; updates after the first call do not change
         * it.
         */
        public byte[] getDigest() {
            if (null == digestBytes) {
                digestBytes = mdInstance.digest();
            }
            return digestBytes;
        }

        @Override
        public String toString() {
            return toHex(getDigest());
        }

        @Override
        public void update(byte[] buffer, int offset, int length) {
            mdInstance.update(buffer, offset, length);
        }
    }

    /**
     * The input stream is not closed here; the caller owns it. Closing the buffered writer
     * flushes the last chunk.
     */
    public static boolean copyStreamToFileRaw(InputStream inputStream, File file) {
        BufferedOutputStream writer = null;
        try {
            // Reads in 512 KiB chunks into a 1 MiB buffered writer. Parent directories are not
            // created, and on any exception false is returned while the bytes already written stay
            // in the file.
            byte[] buffer = new byte[512 * 1024];
            int bytesRead = 0;
            writer = new BufferedOutputStream(new FileOutputStream(file),
                    1024 * 1024);
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                writer.write(buffer, 0, bytesRead);
            }
            writer.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeOutputQuietly(writer);
        }
        return false;
    }

    /**
     * Returns the File even when mkdirs fails, so callers must check whether it is a directory.
     */
    public static File getOrCreateDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * A null path gives null; the createNewFile result is ignored, so an existing file is returned
     * unchanged.
     */
    public static File getOrCreateFile(String path) throws IOException {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        file.createNewFile();
        return file;
    }

    /**
     * Children are removed first because File.delete fails on a non-empty directory; for a plain
     * file listFiles is null and only the file is deleted. It returns true whatever the outcome.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        File[] subFiles = fileOrDirectory.listFiles();
        deleteFiles(subFiles);
        fileOrDirectory.delete();

        return true;
    }

    public static boolean deletePathRecursive(String path) {
        return deleteRecursive(new File(path));
    }

    /**
     * deleteEntries and deleteEntry call each other to remove a FileItem2 tree depth first; a
     * RemoteException2 stops the walk partway and propagates.
     */
    public static boolean deleteEntries(List<FileItem2> files) throws RemoteException2 {
        if (files != null) {
            for (FileItem2 file : files) {
                if (file.isDirectory2()) {
                    deleteEntry(file);
                } else {
                    file.deleteQuietly();
                }
            }
        }
        return true;
    }

    public static boolean deleteEntry(FileItem2 fileOrDirectory) throws RemoteException2 {
        List<FileItem2> subFiles = fileOrDirectory.listAll();
        deleteEntries(subFiles);
        fileOrDirectory.deleteQuietly();

        return true;
    }

    /**
     * A null array, as listFiles returns for a non-directory or on an I/O error, is treated as
     * nothing to delete.
     */
    public static boolean deleteFiles(File[] subFiles) {
        if (subFiles != null) {
            for (File file : subFiles) {
                if (file.isDirectory()) {
                    FileUtils.deleteRecursive(file);
                } else {
                    file.delete();
                }
            }
        }
        return true;
    }

    public static boolean fileExists(String path) {
        if (path == null) {
            return false;
        }
        File f = new File(path);
        return f.exists();
    }

    /**
     * True only when the item passes loadFromCache() and its directory flag equals isDirectory,
     * e.g. a regular file with isDirectory false gives true.
     */
    public static boolean matchesFileType(String path, boolean isDirectory) {
        try {
            FileItem2 item = FileItem2.create(path);
            return item.loadFromCache() && isDirectory == item.isDirectory2();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds label_version.apk, or .apks when tokens is non-null, replacing / and : with _: label
     * "My/App" and version "1.2:3" give My_App_1.2_3.apk. With no version name the version code is
     * used; null comes back when getPackageInfo fails.
     */
    public static String buildApkFileName(PackageManager pm, AppCache.AppItem item) {
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(item.packageName, 16384);
        } catch (Exception e) {
        }
        if (pi == null) {
            return null;
        }

        StringBuilder fileName = new StringBuilder(getApkBaseName(item));

        fileName.append("_");
        if (pi.versionName != null) {
            fileName.append(pi.versionName.replaceAll("/", "_").replaceAll(":", "_"));
        } else {
            fileName.append(pi.versionCode);
        }
        fileName.append(item.tokens == null ? ".apk" : ".apks");
        return fileName.toString();
    }

    public static String getApkBaseName(AppCache.AppItem pinfo) {
        if (pinfo.label != null) {
            return pinfo.label.replaceAll("/", "_").replaceAll(":", "_");
        }
        return pinfo.packageName;
    }

    /**
     * Index 2 of getStatFsBlocks, so an invalid path gives 0.
     */
    public static long getBlockSize(String path) {
        return getStatFsBlocks(path)[2];
    }

    /**
     * Result layout is total blocks, available blocks, block size; an IllegalArgumentException
     * from StatFs leaves all three at 0.
     */
    public static long[] getStatFsBlocks(String path) {
        long[] result = new long[]{0, 0, 0};
        try {
            StatFs stat = new StatFs(path);
            result[0] = stat.getBlockCount();
            result[1] = stat.getAvailableBlocks();
            result[2] = stat.getBlockSize();

        } catch (IllegalArgumentException e) {
        }
        return result;
    }

    /**
     * Returns used and total bytes, or null on any Throwable. With 1000000 total blocks, 250000
     * available and 4096-byte blocks, used is 3072000000 and total 4096000000.
     */
    public static long[] getStorageUsage(File path) {
        try {
            long[] result = new long[2];
            StatFs stat = new StatFs(path.getAbsolutePath());
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockSize = stat.getBlockSizeLong();
                long availableBlocks = stat.getAvailableBlocksLong();
                long totalBlocks = stat.getBlockCountLong();
                result[0] = (totalBlocks - availableBlocks) * blockSize;
                result[1] = totalBlocks * blockSize;
            } else {
                int blockSize = stat.getBlockSize();
                int availableBlocks = stat.getAvailableBlocks();
                int totalBlocks = stat.getBlockCount();
                // The int block counts are widened to long before multiplying so the byte product
                // does not overflow int.
                result[0] = (long) (totalBlocks - availableBlocks) * blockSize;
                result[1] = (long) totalBlocks * blockSize;
            }
            return result;
        } catch (Throwable e) {
        }
        return null;
    }


    /**
     * Values of 1 or more print as whole numbers such as 45%; smaller ones keep the float form, so
     * 0.1 prints as 0.1% and 0 as 0.0%.
     */
    public static String formatPercentText(long downloadedSize, long totalSize) {
        float percent = computePercent(downloadedSize, totalSize);
        if (percent >= 1.0f) {
            return ((int) percent) + "%";
        }
        return percent + "%";
    }

    /**
     * Durations from both sources are in milliseconds; paths rejected by PathUtils2.isMediaPath
     * and any exception give 0.
     */
    public static long getMediaDuration(String src) {
        if (!PathUtils2.isMediaPath(src)) {
            return 0;
        }
        MediaMetadataRetriever mediaMetadataRetriever = null;
        long duration = 0;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(src);
            duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // A non-positive metadata value falls back to preparing a MediaPlayer, which is
            // released even if prepare fails.
            if (duration <= 0) {
                MediaPlayer mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(src);
                    mediaPlayer.prepare();
                    duration = mediaPlayer.getDuration();
                } finally {
                    mediaPlayer.release();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (mediaMetadataRetriever != null) {
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return duration;
    }

    /**
     * Rounds size up to the next multiple: 10 with multiple 4 leaves remainder 2 and becomes 12.
     * Exact multiples and a multiple of 0 return size unchanged.
     */
    public static long roundUpToMultiple(long size, long multiple) {
        if (multiple != 0 && (size % multiple) != 0) {
            size += multiple - (size % multiple);
        }
        return size;
    }
}
