/*
 * Builds and starts downloads. download() fills in a request, showDownloadDialog confirms it, and
 * startDownloadRequest runs it on a background thread, probing the server to choose a multi-range
 * or single-stream task. probeDetailed sends one ranged GET to learn the length and range support;
 * if the user accepts the SSL warning, it switches to an all-trusting connection.
 * startDownloadTask resumes a stored DownloadItem after re-probing it. Dialogs and task starts go
 * through FooApp.mainHandler, network and storage checks run on new threads, and each
 * notifyTaskStart has a matching notifyTaskEnd on the path that finishes it.
 */
package app.download.ui;

import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.modules.downloadmgr.DownloadItem;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import app.dialogs2.SslWarningTask;
import app.filetype.HistoryCache;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.model.TaskContext;
import app.task.DownloadTask;
import app.task.DownloadTask2;
import app.task.MultiRangeDownloadTask;
import app.util2.AndroidUtils;
import app.util2.FileUtils;
import app.util2.HttpDownloader;
import app.util2.HttpUtils;
import app.util2.KeepAwakeManager;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import callback.DismissListener2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public abstract class DownloadHelper {

    /**
     * A mutable request passed along the whole flow. ResolveTask and startDownloadRequest
     * overwrite fileName, length and probeResult in place, so the same object carries results
     * between threads.
     */
    static class DownloadRequest {
        public String url;
        public String fileName;
        public String saveDir;
        public boolean trustAll;
        /**
         * When true, startDownloadRequest first looks for a running task or a stored item for the
         * URL before starting anything new.
         */
        public boolean failed;
        public String createBy;
        public long length;
        public String refUrl;
        public ProbeResult probeResult;

        /**
         * Both settings are read once, when the request is constructed; the defaults are enabled
         * and 5 threads.
         */
        public boolean multiThreadEnabled = AppSettings2.getInstance().getBoolean("enable_mt_d", true);

        public int threadCount = AppSettings2.getInstance().getIntPref("download_thread_count", 5);

        /**
         * Joins with a single slash; for example, saveDir /sdcard/Download and fileName a.zip give
         * /sdcard/Download/a.zip.
         */
        public String getFullPath() {
            return saveDir + "/" + fileName;
        }

    }

    /**
     * Result of probeDetailed. A null return means instead that the probe threw or the server
     * answered 300 or above.
     */
    public static class ProbeResult {
        /**
         * Holds what HttpDownloader.resolveFileName returns for the final connection URL, which
         * ResolveTask uses as the file name.
         */
        public String finalUrl;
        /**
         * True when the server answered 206 to the bytes=0- range, or when the flag was passed;
         * multi-range downloads require it.
         */
        public boolean exists = false;
        public boolean chunked = false;
        /**
         * Taken from HttpUtils.getContentLength; a value below zero means the length is unknown,
         * and only then can chunked be set.
         */
        public long length = 0;
        /**
         * Also set when the user accepted the SSL warning and the connection was reopened trusting
         * all certificates.
         */
        public boolean redirected = false;
        public boolean failed = false; // the SSL check after an SSL error did not succeed; callers stop
    }

    /**
     * Prepares a GET without connecting it. The request carries the WebView cookies for the URL
     * and asks for an uncached, uncompressed body from byte 0, so Content-Length matches the file
     * size and a server that supports ranges replies 206.
     */
    private static HttpURLConnection openConnection2(String url, boolean trustAll) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        final HttpURLConnection connection = (HttpURLConnection) (new URL(url).openConnection());
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod("GET");
        // Cookie lookup errors are swallowed, so the request goes out without cookies rather than
        // failing.
        try {
            CookieManager cm = CookieManager.getInstance();
            String cookie = cm.getCookie(url);
            if (!AndroidUtils.isEmpty(cookie)) {
                connection.setRequestProperty("Cookie", cookie);
            }
        } catch (Exception e) {
        }
        connection.setRequestProperty("Cache-Control","no-cache");
        connection.setRequestProperty("Pragma","no-cache");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Range", "bytes=0-");


        if (connection instanceof HttpsURLConnection) {
            if (trustAll) {
                // accept any certificate and any host name
                SSLContext ctx = SSLContext.getInstance("SSL");
                ctx.init(null, new TrustManager[]{new X509TrustManager() {

                    @Override
                    public void checkClientTrusted(
                            java.security.cert.X509Certificate[] chain,
                            String authType) {
                    }

                    @Override
                    public void checkServerTrusted(
                            java.security.cert.X509Certificate[] chain,
                            String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, new SecureRandom());

                ((HttpsURLConnection)connection).setSSLSocketFactory(ctx.getSocketFactory());
                ((HttpsURLConnection)connection).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String arg0, SSLSession arg1) {
                        return true;
                    }
                });
            }
        }

        return connection;
    }

    /**
     * Probes with normal certificate checks; an SSL error can still switch to trust-all if the
     * user accepts the warning.
     */
    public static ProbeResult probe(String url, long length, boolean isBaiduPan) {
        return probeDetailed(url, length, isBaiduPan, false);
    }

    /**
     * Blocks on network I/O and on the SSL warning dialog, so callers run it off the main thread.
     * It returns a filled result, a result with failed set, or null.
     */
    public static ProbeResult probeDetailed(String url, long length, boolean isBaiduPan, boolean trustAll) {
        ProbeResult probeResult = new ProbeResult();
        // Example: flag true and length 5000 give length 5000 with exists, chunked and redirected
        // all true.
        if ((isBaiduPan) && length > 0) {
            // length already known, no request is made
            probeResult.length = length;
            probeResult.exists = true;
            probeResult.chunked = true;
            probeResult.redirected = true;
            return probeResult;
        }

        HttpURLConnection conn = null;
        try {
            // Wake locks stay held for the whole probe and are released in finally on every return
            // path, including the early failed return.
            KeepAwakeManager.acquireAll();
            conn = openConnection2(url, trustAll);
            try {
                conn.connect();
            } catch (javax.net.ssl.SSLException e) {
                e.printStackTrace();
                // Only resultCode 2 retries. The first connection is dropped and one trusting all
                // certificates is opened in its place.
                if (new SslWarningTask(url).begin().resultCode == 2) {
                    probeResult.redirected = true;
                    conn.disconnect();
                    conn = openConnection2(url, true);
                    conn.connect();
                } else {
                    probeResult.failed = true;
                    return probeResult;
                }
            }
            LogUtil.logError("DownloadUtils", "##########get response code " + conn.getResponseCode());
            // The flag marks exists even when the server ignores the Range header and answers 200.
            if (isBaiduPan || conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                probeResult.exists = true;
            }
            probeResult.length = HttpUtils.getContentLength(conn);
            // Example: length -1 with Transfer-Encoding chunked sets chunked; a known length never
            // does.
            if (probeResult.length < 0 && "chunked".equals(conn.getHeaderField("Transfer-Encoding"))) {
                probeResult.chunked = true;
            }
            probeResult.finalUrl = HttpDownloader.resolveFileName(conn.getURL().toString(), conn);
            // A 3xx, 4xx or 5xx response discards the filled result and gives null.
            if (conn.getResponseCode() >= HttpURLConnection.HTTP_MULT_CHOICE) {
                return null;
            }
            return probeResult;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            KeepAwakeManager.releaseAll();
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * A name counts as taken if a stored DownloadItem already targets it, even before the file is
     * on disk, or if the file exists on disk.
     */
    private static boolean isFileExists(String file) {
        DownloadItem item = DownloadItem.queryByDestFile(file);
        if (item != null)
            return true;

        if (FileUtils.fileExists(file)) {
            return true;
        }

        return false;
    }


    /**
     * Appends _1, _2 and so on before the extension until the path is free. Each candidate is
     * built from the original name, so a.zip becomes a_1.zip and then a_2.zip, not a_1_2.zip, and
     * readme becomes readme_1. An empty or null name is returned unchanged.
     */
    public static String uniqueFileName(String folder, String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        }

        int i = 1;
        String uniqueName = name;
        while (isFileExists(folder + "/" + uniqueName)) {
            String ext = PathUtils2.getExtension(name);
            uniqueName = PathUtils2.getNameWithoutExt(name) + "_" + i + (TextUtils.isEmpty(ext) ? "" : "." + ext);
            i++;
        }


        return uniqueName;
    }

    public static void startDownload(DownloadItem dItem, TaskContext context, boolean notifyProgress) {
        startDownloadTask(dItem, context, notifyProgress, null);
    }

    /**
     * Re-probes on a new thread, then posts r to start the task on the main thread. If the probe
     * returns null, the download still starts with the stored values; only a declined SSL warning
     * cancels it.
     */
    public static void startDownloadTask(DownloadItem dItem, TaskContext context, boolean notifyProgress, TaskStatusListener taskStatusListener) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // A thread count of 0 or 1 uses the single-stream task. For example, a count of 4
                // builds MultiRangeDownloadTask with 4 threads and the stored length.
                if (dItem.thread <= 1) {
                    DownloadTask2 task = new DownloadTask2(dItem.sourceUrl, dItem.destFile,
                            true, context, false, dItem.createBy, null, dItem.refUrl);
                    task.setItem(dItem);
                    task.setIgnoreCert(dItem.trustAll);
                    if (taskStatusListener != null)
                        task.addTaskStatusChangeListener(taskStatusListener);

                    task.start(true, notifyProgress);
                } else {
                    MultiRangeDownloadTask task = new MultiRangeDownloadTask(dItem.sourceUrl, dItem.destFile,
                            dItem.length, dItem.thread, context, false, dItem.createBy, dItem.refUrl);
                    task.setItem(dItem);
                    task.setDialogHidden(true);
                    if (taskStatusListener != null)
                        task.addTaskStatusChangeListener(taskStatusListener);
                    task.start(true, notifyProgress);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                ProbeResult probe = probeDetailed(dItem.sourceUrl, 0, false, dItem.trustAll);
                if (probe != null && probe.length > 0 && probe.exists) {
                    if (probe.length != dItem.length) {
                        // length changed, delete the temp file
                        dItem.deleteTempFile();
                        // Replacing and saving the length makes r build the multi-range task with
                        // the new size.
                        dItem.length = probe.length;
                        dItem.update();
                    }
                } else if (probe != null && probe.failed) {
                    return;
                }
                FooApp.mainHandler.post(r);
            }
        }).start();
    }


    /**
     * Without a file name, ResolveTask probes on a new thread and posts ResolvedAction, which
     * calls this method again with a non-empty name; the notifyTaskStart here is ended in
     * ResolveTask's finally block.
     */
    public static void showDownloadDialog(DownloadRequest request, final TaskContext taskContext) {
        if (TextUtils.isEmpty(request.fileName)) {
            AndroidUtils.notifyTaskStart();
            new Thread(new ResolveTask(request, taskContext)).start();
            return;
        }


        DownloadConfirmDialog confirmDialog = new DownloadConfirmDialog(FooApp.context, request, taskContext);
        confirmDialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!confirmDialog.validInput()) return;
                confirmDialog.dismiss();
                // Passing false goes straight to the background start, so confirming does not
                // reopen this dialog.
                startDownloadRequest(request, taskContext, false);
            }
        });
        confirmDialog.setDefaultNegativeButton();
        confirmDialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                AndroidUtils.notifyTaskEnd();
            }
        });
        AndroidUtils.notifyTaskStart();
        confirmDialog.show();
    }



    /**
     * Runs in two passes. With notifyProgress true (from download()) it only opens the
     * confirmation dialog, and that dialog's confirm button calls it again with false to start a
     * task. The listener reports the finished task's outcome as a toast.
     */
    private static void startDownloadRequest(DownloadRequest request, final TaskContext taskContext, boolean notifyProgress) {
        TaskStatusListener taskStatusListener = new TaskStatusListener() {
            @Override
            public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
                // status 4: stopped
                if (newStatus == BaseTask.TASK_STATUS_FINISH) {
                    if (task.isSucceed()) {
                        ToastUtils.show(ResourceUtil.getString(StringIds.action_download) + "-" +
                                ResourceUtil.getString(StringIds.task_success), Toast.LENGTH_LONG);

                        if (request.trustAll) {
                            final String destFile = ((DownloadTask)task).getDestFile();
                            if (destFile != null && FooApp.mainHandler != null) {
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        HistoryCache.getInstance().addFileVisit(FileItem2.create(destFile));
                                    }
                                });
                            }
                        }
                    } else if (task.getTaskResult().code == 1) {
                        // Result code 1 takes this branch; the cancel toast is skipped when the
                        // params carry no_cancel_toast set to true.
                        if (!task.getTaskResult().params.getBooleanOr("no_cancel_toast", false))
                            ToastUtils.show(ResourceUtil.getString(StringIds.task_cancel), Toast.LENGTH_LONG);
                    } else {
                        String errorStr = BaseTask.getErrorMessage(task.getTaskResult());
                        if (!TextUtils.isEmpty(errorStr)) {
                            ToastUtils.show(task.getFailedTitle() + " : " + errorStr, Toast.LENGTH_LONG);
                        } else {
                            ToastUtils.show(task.getFailedTitle(), Toast.LENGTH_LONG);
                        }
                    }
                }
            }
        };


        DownloadItem dItem;
        // A failed request never starts a duplicate. A running task for the URL gets its progress
        // dialog, and a stored item gets ExistingFileDialog. With neither, the request falls
        // through to a fresh download.
        if (request.failed) {
            BaseTask task = DownloadTask.findByUrl(request.url);
            if (task != null) {
                task.showProgressDialog(false);
                return;
            }

            dItem = DownloadItem.query(request.url);
            if (dItem != null) {
                FooApp.mainHandler.post(new ExistingFileDialog(dItem, taskContext, request, taskStatusListener));
                return;
            }
        }

        if (notifyProgress) {
            showDownloadDialog(request, taskContext);
            return;
        }

        AndroidUtils.notifyTaskStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Multi-range needs the setting on, more than one thread, a 206 probe, a
                    // length above 102400 bytes and a file name. A 50 KiB file, or a server
                    // answering 200, falls back to the single-stream task below.
                    if (request.multiThreadEnabled && request.threadCount > 1) {
                        ProbeResult probeResult = request.probeResult;
                        // A probe saved by ResolveTask is reused, which saves a second request.
                        if (probeResult == null)
                            probeResult = probe(request.url, request.length, request.createBy != null && request.createBy.equals("baidu_pan_web"));
                        if (probeResult != null && probeResult.exists && probeResult.length > 100 * 1024 && !TextUtils.isEmpty(request.fileName)) {
                            request.fileName = uniqueFileName(request.saveDir, request.fileName);
                            MultiRangeDownloadTask task = new MultiRangeDownloadTask(request.url, request.getFullPath(),
                                    probeResult.length, request.threadCount, taskContext, true, request.createBy, request.refUrl);
                            task.addTaskStatusChangeListener(taskStatusListener);
                            task.setDialogHidden(true);
                            task.start();
                            return;
                        }
                        // A declined SSL warning stops here without starting any task, and finally
                        // still ends the task notification.
                        if (probeResult != null && probeResult.failed) {
                            return;
                        }
                    }

                    request.fileName = uniqueFileName(request.saveDir, request.fileName);
                    DownloadTask2 task = new DownloadTask2(request.url, request.getFullPath(), true, taskContext, true, request.createBy, null, request.refUrl);
                    task.addTaskStatusChangeListener(taskStatusListener);
                    task.setIgnoreCert(false);
                    task.start();
                } finally {
                    AndroidUtils.notifyTaskEnd();
                }
            }
        }).start();


    }



    /**
     * Saves into the configured download location. Passing notifyProgress true means the user
     * always sees a dialog first, either the confirmation or, when failed is set and a record
     * exists, the existing-file dialog.
     */
    public static void download(String url, String fileName, TaskContext taskContext, boolean trustAll, boolean failed, String createBy, long length, String refUrl) {
        DownloadRequest request = new DownloadRequest();
        request.url = url;
        request.fileName = fileName;
        request.saveDir = PathUtils2.normalizePath(AppSettings2.getInstance().getDownloadLocation());
        request.trustAll = trustAll;
        request.failed = failed;
        request.createBy = createBy;
        request.length = length;
        request.refUrl = refUrl;

        startDownloadRequest(request, taskContext, true);
    }

}
