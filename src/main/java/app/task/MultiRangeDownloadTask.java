package app.task;

import android.content.Context;
import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.backup.FileActions;
import app.dialogs.TaskStatusDialog;
import app.item.FileItem2;
import app.model.TaskContext;
import app.talretro.StringIds;
import app.util2.HttpDownloader;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import ftpserver.session.TransferProgress;

/**
 * Downloads one URL of known length on several threads: each thread fetches one byte range with
 * HttpDownloader into a part file under buildLocalPath (resumable through the part's temp file),
 * and the parts are joined into the destination when all have finished.
 */
public class MultiRangeDownloadTask extends DownloadTask {
    private final String url;
    private final String destFile;
    private final long length;
    private final int threads;
    private final String refUrl;
    private final List<HttpDownloader> downloaders = new ArrayList<>();
    private CountDownLatch pending;
    private volatile boolean failed = false;
    private final TransferProgress progress = new TransferProgress();
    private TaskStatusDialog progressDialog = null;
    private boolean dialogHidden = false;

    public MultiRangeDownloadTask(String url, String destFile, long length, int threads, TaskContext taskContext, boolean notify, String createBy, String refUrl) {
        super(taskContext, notify);
        this.url = url;
        this.destFile = destFile;
        this.length = length;
        this.threads = Math.max(1, threads);
        this.refUrl = refUrl;
        this.source = createBy;
    }

    /** The folder beside the destination that holds the part files while downloading. */
    public static String buildLocalPath(String url, String destFile) {
        return destFile + "." + Integer.toHexString(url == null ? 0 : url.hashCode()) + ".parts";
    }

    /** The part files, one for each thread, in range order. */
    public static List<String> buildPartPaths(String url, String destFile, int threads) {
        List<String> parts = new ArrayList<>();
        String dir = buildLocalPath(url, destFile);
        for (int i = 0; i < threads; i++)
            parts.add(dir + "/" + i);
        return parts;
    }

    public void setDialogHidden(boolean hidden) {
        dialogHidden = hidden;
    }

    @Override
    public void createProgressDialog() {
        if (progressDialog == null && !dialogHidden) {
            progressDialog = new TaskStatusDialog(this, getUiCreator());
            progressDialog.setTextMode(true);
        }
    }

    @Override
    public void showProgressDialog(boolean show) {
        if (dialogHidden)
            return;
        createProgressDialog();
        progressDialog.requestRefresh(show);
    }

    @Override
    public void hideProgressDialog() {
        if (progressDialog != null)
            progressDialog.hide();
    }

    @Override
    public boolean isProgressDialogShown() {
        return progressDialog != null && progressDialog.isShowing();
    }

    @Override
    public long getCompletedSize() {
        return progress.elapsedTime;
    }

    @Override
    public String getDestFile() {
        return destFile;
    }

    @Override
    public String getRefUrl() {
        return refUrl;
    }

    @Override
    public String getSourceUrl() {
        return url;
    }

    @Override
    int getThreadCount() {
        return threads;
    }

    @Override
    public long getTotalSize() {
        return length;
    }

    @Override
    public int getTaskType() {
        return TASK_TYPE_DOWNLOAD;
    }

    @Override
    public int getNotificationIcon() {
        return R.drawable.foo_download;
    }

    @Override
    public String getRunningTitle() {
        return ResourceUtil.getString(StringIds.action_download) + ResourceUtil.getString(StringIds.action_etc);
    }

    @Override
    public String getSuccessTitle() {
        return ResourceUtil.getString(StringIds.action_download) + "-" + ResourceUtil.getString(StringIds.task_success);
    }

    @Override
    public String getFailedTitle() {
        return ResourceUtil.getString(StringIds.action_download) + "-" + ResourceUtil.getString(StringIds.task_fail);
    }

    @Override
    protected boolean onPause() {
        return false;
    }

    @Override
    protected boolean onResume() {
        return false;
    }

    @Override
    protected void onStop() {
        synchronized (downloaders) {
            for (HttpDownloader d : downloaders)
                d.cancel();
        }
        if (pending != null)
            while (pending.getCount() > 0)
                pending.countDown();
    }

    /** Stops the task; with deleteFile the part files go too. */
    @Override
    public void removeItem(boolean deleteFile) {
        stop();
        if (deleteFile)
            FileItem2.create(buildLocalPath(url, destFile)).deleteQuietly();
        super.removeItem(deleteFile);
    }

    // bytes on disk of every part: the finished part file, else its temp file
    private void reportProgress() {
        long done = 0;
        for (String p : buildPartPaths(url, destFile, threads)) {
            File f = new File(p);
            if (!f.exists())
                f = new File(HttpDownloader.getTempFilePathFromTarget(p));
            done += f.exists() ? f.length() : 0;
        }
        progress.speed = length;
        progress.elapsedTime = done;
        progress.bytesReceived = done;
        progress.bytesSent = length;
        progress.totalBytes = 1;
        progress.message = destFile;
        onProgress(progress);
    }

    @Override
    protected boolean task() {
        if (!checkWritable(PathUtils2.getParentPath(destFile))) {
            setTaskResult(10, null);
            return false;
        }
        new File(buildLocalPath(url, destFile)).mkdirs();
        markRunning();
        List<String> parts = buildPartPaths(url, destFile, threads);
        pending = new CountDownLatch(threads);
        for (int i = 0; i < threads; i++) {
            long start = length * i / threads, end = length * (i + 1) / threads - 1;
            String part = parts.get(i);
            if (new File(part).length() == end - start + 1) {
                pending.countDown();
                continue;
            }
            HttpDownloader d = new HttpDownloader(url, false);
            d.setFilePath(part);
            d.setRange(new HttpDownloader.ByteRange(start, end));
            d.setReferer(refUrl);
            d.setTrustAll(false);
            if (source != null)
                d.setUserAgent(getUserAgent());
            d.setListener(new HttpDownloader.DownloadListener2() {
                @Override
                public void onStart(Object extra) {
                }

                @Override
                public void onProgress(Object extra, long max, long done) {
                    reportProgress();
                }

                @Override
                public void onFileName(String path) {
                }

                @Override
                public void onFinish(Object extra) {
                    pending.countDown();
                }

                @Override
                public void onError(Object extra, Throwable th) {
                    failed = true;
                    onStop();
                }
            });
            synchronized (downloaders) {
                downloaders.add(d);
            }
            d.start();
        }
        try {
            pending.await();
        } catch (InterruptedException e) {
            failed = true;
        }
        if (getTaskResult().code == 1 || failed) {
            // a cancel keeps the parts for a later resume; other failures mark the record
            if (getTaskResult().code == 1) {
                if (item != null) {
                    item.status = 2;
                    item.update();
                    FooApp.WebWidgetHelper.setItemData(403, null);
                }
            } else {
                setTaskResult(10000, 0);
                markCanceled();
            }
            return false;
        }
        String tmp = HttpDownloader.getTempFilePathFromTarget(destFile);
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[64 * 1024];
            for (String part : parts) {
                try (InputStream in = new FileInputStream(part)) {
                    int n;
                    while ((n = in.read(buf)) > 0)
                        out.write(buf, 0, n);
                }
            }
        } catch (Exception e) {
            setTaskResult(10000, 0);
            markCanceled();
            return false;
        }
        if (!new File(tmp).renameTo(new File(destFile))) {
            setTaskResult(10000, 0);
            markCanceled();
            return false;
        }
        FileItem2.create(buildLocalPath(url, destFile)).deleteQuietly();
        reportProgress();
        setTaskResult(0, 0);
        markFinished();
        return true;
    }

    public void showResultDialog(Context context) {
        final boolean succ = isSucceed();
        String msg = succ ? getSuccessTitle() + "\n" + ResourceUtil.getString(StringIds.location) + ":" + destFile : getFailedTitle();
        final MessageDialog dialog = new MessageDialog(context, ResourceUtil.getString(succ ? StringIds.title_complete : StringIds.title_failed), msg, getUiCreator());
        dialog.setDefaultNegativeButton();
        if (succ) {
            dialog.setMiddleButton(StringIds.action_open_folder, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TypedMap map = new TypedMap();
                    map.putValue("url", PathUtils2.toFileUrl(destFile));
                    map.putValue("url_pos_file", destFile);
                    FooApp.WebWidgetHelper.openPlugin("file", map);
                    dialog.dismiss();
                }
            });
            dialog.setPositiveButton(StringIds.action_open_file, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileActions.openFile(destFile);
                    dialog.dismiss();
                }
            });
        } else {
            dialog.setPositiveButton(StringIds.action_retry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    MultiRangeDownloadTask task = new MultiRangeDownloadTask(url, destFile, length, threads, getUiCreator(), false, source, refUrl);
                    task.setItem(item);
                    task.setDialogHidden(dialogHidden);
                    task.start();
                }
            });
        }
        dialog.show();
    }
}
