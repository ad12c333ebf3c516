/*
 * Shared base for download tasks. It mirrors each transfer into a stored DownloadItem record and
 * works out rate and remaining time from progress updates. Subclasses supply URLs, destination,
 * sizes and thread count. If autoCreate is set, markRunning creates the record on the first run;
 * later calls update its status, length or destination and send a widget event code. onProgress
 * keeps a short window of samples and writes the computed rate and remaining time back into the
 * progress object before passing it to the base class.
 */
package app.task;

import android.text.TextUtils;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.modules.downloadmgr.DownloadItem;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskProgress;

import java.util.LinkedList;

import app.config.UserAgentStore;
import app.item.FileItem2;
import app.item.RemoteException2;
import app.media.ScanHelper;
import app.model.TaskContext;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import ftpserver.session.TransferProgress;

public abstract class DownloadTask extends BaseTask {
    /**
     * When true, markRunning creates and saves a record if no item was attached through setItem.
     */
    protected boolean autoCreate = false;
    protected DownloadItem item;
    /**
     * Key for the origin of the download; it is stored as the record's createBy and chooses the
     * agent returned by getUserAgent.
     */
    public String source = null;

    /**
     * Each entry pairs the wall-clock millis of a progress update with its elapsedTime counter,
     * oldest first.
     */
    private LinkedList<long[]> speeds = new LinkedList<>();

    public DownloadTask(TaskContext configManager, boolean autoCreate) {
        super(configManager);
        this.autoCreate = autoCreate;
    }

    /**
     * Returns the first registered DownloadTask whose source URL equals url, or null. It holds the
     * sTasks lock so the list cannot change during the scan.
     */
    public static DownloadTask findByUrl(String url) {
        synchronized (sTasks) {
            for (BaseTask baseTask : sTasks) {
                if ((baseTask instanceof DownloadTask) && ((DownloadTask) baseTask).getSourceUrl().equals(url)) {
                    return (DownloadTask) baseTask;
                }
            }
            return null;
        }
    }

    /**
     * A null dir falls back to the configured download location. Returns false only when a local
     * directory is missing from the cache even after reload; non-local paths, a caught
     * RemoteException2 and a probe that never appears all end in true.
     */
    protected boolean checkWritable(String dir) {
        if (dir == null) {
            dir = AppSettings2.getInstance().getDownloadLocation();
        }
        if (PathUtils2.isLocalPath(dir)) {
            try {
                FileItem2 create = FileItem2.create(dir);
                if (!create.loadFromCache()) {
                    create.reload();
                    if (!create.loadFromCache()) {
                        return false;
                    }
                }
                // probe writability with a temporary file that is removed again
                FileItem2 create2 = FileItem2.create(PathUtils2.withTrailingSlash(dir) + "fooviewtest_" + System.currentTimeMillis());
                // The probe counts only if the cache sees it afterwards, and only then is it
                // deleted again.
                create2.loadMetadata();
                if (create2.loadFromCache()) {
                    create2.deleteQuietly();
                    return true;
                }
            } catch (RemoteException2 e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public abstract long getCompletedSize();

    public abstract String getDestFile();

    public abstract String getRefUrl();

    public abstract String getSourceUrl();

    abstract int getThreadCount();

    public abstract long getTotalSize();

    public String getUserAgent() {
        // The first source key reads a saved preference and falls back to a fixed agent string
        // when that is empty; "web" uses the current agent from UserAgentStore, and every other
        // source gets null.
        if (source.equals("baidu_pan_web")) {
            String stringPref = AppSettings2.getInstance().getStringPref("baidu_useragent", null);
            return AndroidUtils.isEmpty(stringPref) ? "netdisk;6.5.0.3;PC;PC-Windows;10.0.16299;WindowsBaiduYunGuanJia" : stringPref;
        } else if (source.equals("web")) {
            return UserAgentStore.getCurrentAgent();
        } else {
            return null;
        }
    }

    protected void markFinished() {
        try {
            // A failed media scan is ignored, so the record is still marked finished.
            ScanHelper.scanFile(getDestFile());
        } catch (Exception e) {
        }
        DownloadItem downloadItem = this.item;
        if (downloadItem != null) {
            // Sets status 3 and a fresh updateTime before saving, then sends event code 402.
            downloadItem.status = 3;
            this.item.updateTime = System.currentTimeMillis();
            this.item.update();
            FooApp.WebWidgetHelper.setItemData(402, null);
        }
    }

    /**
     * Only the status changes. Unlike markFinished, the timestamp stays the same and no event is
     * sent.
     */
    protected void markCanceled() {
        DownloadItem downloadItem = this.item;
        if (downloadItem != null) {
            downloadItem.status = 4;
            this.item.update();
        }
    }

    protected void markRunning() {
        DownloadItem downloadItem = this.item;
        // With no record and autoCreate off, nothing is stored or sent. An existing record is only
        // switched to status 1, followed by event code 403.
        if (downloadItem == null) {
            if (this.autoCreate) {
                // The new record is filled from the subclass getters and saved, and event code 401
                // follows its creation.
                DownloadItem downloadItem2 = new DownloadItem();
                this.item = downloadItem2;
                downloadItem2.sourceUrl = getSourceUrl();
                this.item.destFile = getDestFile();
                this.item.thread = getThreadCount();
                DownloadItem downloadItem3 = this.item;
                downloadItem3.name = PathUtils2.getName(downloadItem3.destFile);
                this.item.updateTime = System.currentTimeMillis();
                this.item.status = 1;
                this.item.length = getTotalSize();
                this.item.createBy = this.source;
                this.item.refUrl = getRefUrl();
                this.item.save();
                FooApp.WebWidgetHelper.setItemData(401, null);
                return;
            }
            return;
        }
        downloadItem.status = 1;
        downloadItem.update();
        FooApp.WebWidgetHelper.setItemData(403, null);
    }

    protected void setDestFile(String path) {
        DownloadItem downloadItem = this.item;
        // An empty path is ignored. A record whose id is still -1 is saved as new and sends event
        // 401; otherwise it is updated without an event.
        if (downloadItem != null && !TextUtils.isEmpty(path)) {
            DownloadItem downloadItem2 = this.item;
            downloadItem2.destFile = path;
            downloadItem2.name = PathUtils2.getName(path);
            if (this.item.getId() != -1) {
                this.item.update();
                return;
            }
            this.item.save();
            FooApp.WebWidgetHelper.setItemData(401, null);
        }
    }

    @Override
    public void onProgress(TaskProgress taskProgress) {
        DownloadItem downloadItem = this.item;
        // taskProgress.speed is stored as the record length, and only when it changed, so repeated
        // values cause no database update or event.
        if (downloadItem != null && downloadItem.length != taskProgress.speed) {
            this.item.length = taskProgress.speed;
            this.item.update();
            FooApp.WebWidgetHelper.setItemData(403, null);
        }
        // keep the last five (time, bytes) samples to estimate the transfer rate
        if (this.speeds.size() >= 5) {
            this.speeds.removeFirst();
        }
        this.speeds.addLast(new long[]{System.currentTimeMillis(), taskProgress.elapsedTime});
        // A rate needs two samples at different times: counter difference × 1000 / millis
        // difference, per second. Samples (1000, 0) and (3000, 4000) give 4000 × 1000 / 2000 =
        // 2000.
        if (this.speeds.size() >= 2) {
            long[] first = this.speeds.getFirst();
            long[] last = this.speeds.getLast();
            if (last[0] > first[0]) {
                long rate = ((last[1] - first[1]) * 1000) / (last[0] - first[0]);
                // The progress object must be an TransferProgress. Any other TaskProgress throws
                // ClassCastException here.
                TransferProgress ftpSession = (TransferProgress) taskProgress;
                ftpSession.rangeStart = rate;
                // rangeEnd is the remaining time in millis, rounded down to whole seconds because
                // the division comes first. Speed 9000, elapsedTime 4000 and rate 2000 give 5000 /
                // 2000 = 2, so 2000. With no positive rate, it is 0 when the counter equals speed
                // and -1 otherwise.
                if (rate > 0) {
                    ftpSession.rangeEnd = ((taskProgress.speed - taskProgress.elapsedTime) / rate) * 1000;
                } else if (taskProgress.speed == taskProgress.elapsedTime) {
                    ftpSession.rangeEnd = 0;
                } else {
                    ftpSession.rangeEnd = -1;
                }
            }
        }
        // Called after the fields are set, so the base class receives the computed rate and
        // remaining time.
        super.onProgress(taskProgress);
    }

    /**
     * Attaching a record here makes markRunning update it instead of creating a new one.
     */
    public void setItem(DownloadItem downloadItem) {
        this.item = downloadItem;
    }

    /**
     * The record is deleted and detached only when deleteRecord is true. Otherwise this does nothing.
     */
    public void removeItem(boolean deleteRecord) {
        DownloadItem downloadItem;
        if (deleteRecord && (downloadItem = this.item) != null) {
            downloadItem.delete();
            this.item = null;
        }
    }
}
