/*
 * Downloads one OCR resource over HTTP(S) to savePath and then installs it, either unzipping it or
 * copying the file unchanged. The calling thread starts an HttpDownloader and blocks on a
 * ConditionVariable until the listener reports finish or error. It then reads the success flag
 * that the listener may have cleared. Language downloads install to langDir, or to its parent when
 * unzipping, and clean up on failure; library downloads install into libDir. Progress is relayed
 * to an optional ProgressCallback keyed by the URL.
 */
package app.ocr2;

import android.os.ConditionVariable;

import app.util2.FileUtils;
import app.util2.HttpDownloader;
import app.util2.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OcrDownloader {

    /**
     * Every method receives the download URL as fileName.
     */
    public interface ProgressCallback {
        void onStart(String fileName);
        void onProgress(String fileName, long downloaded, long total);
        void onDone(String fileName);
        void onError(String fileName);
    }

    private String url;
    private String langDir;
    private String libDir;
    private String savePath;
    private HttpDownloader downloader;
    private boolean isZip = true;
    private ProgressCallback listener;
    private String tag = null;
    private int status = -1;
    /**
     * Opened by onFinish or onError and never closed again, so block() waits only until the first
     * download of an instance ends.
     */
    private ConditionVariable downloadDone = new ConditionVariable();
    /**
     * Starts true and is cleared only by onError, before downloadDone opens, so the waiting thread
     * sees the result.
     */
    boolean success = true;

    /**
     * Language constructor: libDir stays null and isZip stays true, so only downloadLangs has its
     * target set.
     */
    public OcrDownloader(String url, String savePath, String langDir) {
        this.url = url;
        this.langDir = langDir;
        this.savePath = savePath;
    }

    public OcrDownloader(String url, String savePath, String libDir, boolean isZip) {
        this.url = url;
        this.libDir = libDir;
        this.savePath = savePath;
        this.isZip = isZip;
    }

    private void startDownload() {
        // A fresh downloader is built for each call with the local cache off, so the file is
        // fetched again rather than reused.
        downloader = new HttpDownloader(url, false);
        downloader.setTrustAll(false);
        downloader.setUseLocalCache(false);
        if (savePath != null)
            downloader.setFilePath(savePath);
        downloader.setListener(new HttpDownloader.DownloadListener2() {
            @Override
            public void onStart(Object attachment) {
                if (listener != null)
                    listener.onStart(url);
            }

            @Override
            public void onProgress(Object attachment, long size, long progress) {
                if (listener != null)
                    listener.onProgress(url, size, progress);
            }

            @Override
            public void onFileName(String name) {
            }

            @Override
            public void onFinish(Object attachment) {
                // The waiting thread is released before listener.onDone, so installation may begin
                // while that callback is still running.
                downloadDone.open();
                if (listener != null)
                    listener.onDone(url);
            }

            @Override
            public void onError(Object attachment, Throwable t) {
                // success must be cleared before open(), because the released thread reads it
                // right after block() returns.
                success = false;
                downloadDone.open();
                t.printStackTrace();
                if (listener != null)
                    listener.onError(url);
            }
        });
    }

    /**
     * Copies zipFile unchanged to targetFile for the case where isZip is false; an exception is
     * printed and returns false, and the stream is closed in finally.
     */
    public static boolean extractLangFile(String zipFile, String targetFile) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(zipFile);
            return FileUtils.copyStreamToFileRaw(is, new File(targetFile));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Creates targetDirectory with its parents if missing, then unzips into it; any exception,
     * including a missing zipFile, returns false.
     */
    public static boolean unzipLib(String zipFile, String targetDirectory) {
        try {
            File d = new File(targetDirectory);
            if (!d.exists()) {
                d.mkdirs();
            }
            InputStream zipStream = new FileInputStream(zipFile);
            boolean r = unzipStream(zipStream, targetDirectory);
            zipStream.close();
            return r;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unzips into the parent of targetFile; for example, targetFile /data/ocr/tessdata puts the
     * entries under /data/ocr.
     */
    private static boolean unzipLangToParent(String zipFile, String targetFile) {
        try {
            File f = new File(targetFile);
            String targetDirectory = f.getParent();
            InputStream zipStream = new FileInputStream(zipFile);
            boolean r = unzipStream(zipStream, targetDirectory);
            zipStream.close();
            return r;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same raw copy as extractLangFile, used for library files when isZip is false.
     */
    public static boolean extractLibFile(String zipFile, String targetFile) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(zipFile);
            return FileUtils.copyStreamToFileRaw(is, new File(targetFile));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Returns true once every entry is processed; an IOException part-way returns false and leaves
     * the files already written in place.
     */
    private static boolean unzipStream(InputStream zipStream, String targetDirectory) {
        try {
            // 512 * 1024 = 524288 bytes, used as both the copy buffer and the BufferedInputStream
            // size.
            final int BUFFER = 512 * 1024;
            BufferedInputStream is;
            ZipInputStream zis = new ZipInputStream(zipStream);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String file = ze.getName();
                // Entries whose name contains ../ are skipped rather than extracted.
                if (file.contains("../")) {
                    continue;
                }
                byte[] buffer = new byte[BUFFER];
                int count;

                File unzipFile = new File(targetDirectory);
                // mkdir creates only the last level, so the parent of targetDirectory must already
                // exist; unzipLib has made the full path with mkdirs.
                unzipFile.mkdir();
                if (ze.isDirectory()) {
                    String fmd = ze.getName();
                    // Drops the last character, taken to be the trailing slash of a directory
                    // entry; for example, fonts/ becomes fonts.
                    fmd = fmd.substring(0, fmd.length() - 1);
                    unzipFile = new File(targetDirectory + File.separator + fmd);
                    unzipFile.mkdir();
                } else {
                    unzipFile = new File(targetDirectory + File.separator + ze.getName());
                    is = new BufferedInputStream(zis, BUFFER);
                    // Parent folders are created first, so a nested name like a/b/c.bin can be
                    // written even without its own directory entries.
                    unzipFile.getParentFile().mkdirs();
                    unzipFile.createNewFile();
                    FileOutputStream fout = new FileOutputStream(unzipFile);
                    try {
                        while ((count = is.read(buffer, 0, BUFFER)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                    } finally {
                        fout.close();
                    }
                }
            }
            zis.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean downloadLangs() {
        if (!this.url.startsWith("http://") && !this.url.startsWith("https://")) {
            return false;
        }

        startDownload();
        downloader.start();
        // Blocks the calling thread for the whole transfer, until onFinish or onError opens the
        // condition.
        downloadDone.block();

        if (!success) {
            LogUtil.logErrorForce("TessOCRDownloader", "downloadLangs lang error");
            return success;
        }

        if (isZip) {
            success = unzipLangToParent(savePath, langDir);
        } else {
            success = extractLangFile(savePath, langDir);
        }
        if (!success) {
            // On an install failure both the downloaded file and langDir are deleted; on success
            // the file at savePath is kept.
            FileUtils.deletePathRecursive(savePath);
            FileUtils.deletePathRecursive(langDir);
        }
        return success;
    }

    public boolean downloadLibrary() {
        if (!this.url.startsWith("http://") && !this.url.startsWith("https://")) {
            return false;
        }

        startDownload();
        downloader.start();
        downloadDone.block();

        // Unlike downloadLangs, a failure here leaves savePath and libDir as they are.
        if (!success) {
            LogUtil.logErrorForce("TessOCRDownloader", "downloadLibrary lib error");
            return success;
        }

        if (isZip) {
            success = unzipLib(savePath, libDir);
        } else {
            success = extractLibFile(savePath, libDir);
        }
        return success;
    }

    public void cancel() {
        // Does nothing before a download has started; otherwise cancels it and waits for the
        // downloader.
        if(downloader != null)
            downloader.cancelAndJoin(false);
    }

    public void setListener(ProgressCallback listener) {
        this.listener = listener;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Takes effect only when set before downloadLangs or downloadLibrary runs.
     */
    public void setZip(boolean zip) {
        this.isZip = zip;
    }
}
