/*
 * Copies a list of app entries into a destination folder as a background task. Plain apps are
 * streamed as one apk file, and apps with split apks are packed into a single zip that also holds
 * the app icon. task() prepares the destination, checks free space for local targets, starts the
 * SpeedTracker and hands each entry to copyApp, which consults FileOverwriteTask whenever the
 * target already exists. Both copy paths feed the shared TransferProgress through addBytesDone,
 * updateFileProgress and advanceCount, while the tracker samples it every second on the main
 * handler to publish speed and remaining time. The stopped flag set by onStop is polled before
 * each entry and between buffer reads of a plain copy.
 */
package app.backup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import app.dialogs.TaskProgressDialog;
import app.talretro.StringIds;
import app.item.AppEntry;
import app.item.FileItem2;
import app.item.RemoteException2;
import app.media.FileScanner;
import app.media.ScanException;
import app.media.ScanHelper;
import app.model.TaskContext;
import app.permission.FileOverwriteTask;
import app.util2.AndroidUtils;
import app.util2.ImageUtils;
import app.util2.StreamUtils;
import app.util2.KeepAwakeManager;
import app.util2.LogUtil;
import app.util2.PackageUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.TypedMap;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskResult;

import ftpserver.session.TransferProgress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppBackupTask extends BaseTask {
    /**
     * Own copy of the caller's list; task() consumes it from the head, so once the run ends it
     * holds only the entries not yet started.
     */
    protected List items = new ArrayList();
    protected int processedCount = 0;
    protected boolean stopped = false;
    protected TransferProgress progress = new TransferProgress();
    /**
     * Serves both as the overwrite prompt in copyApp and as the pause check of the progress
     * dialog; task() resets it in its finally block.
     */
    protected FileOverwriteTask helper = new FileOverwriteTask();
    private FileItem2 app;

    private Context context;
    /**
     * Allocated with 128 KiB by task() and reused for every plain copy; it stays null until task()
     * gets past the empty-list check.
     */
    private byte[] buffer = null;

    private SpeedTracker speedTracker = new SpeedTracker();

    /**
     * progress.speed becomes the sum of all sizes and progress.totalBytes the entry count, e.g.
     * files of 3 MB and 5 MB give speed 8 MB and totalBytes 2.
     */
    public AppBackupTask(List files, FileItem2 app, TaskContext taskContext) {
        super(taskContext);
        this.app = app;
        context = FooApp.context;
        this.items = new ArrayList(files);

        for (FileItem2 f : (List<FileItem2>) files) {
            progress.speed += f.getSize();
        }
        progress.totalBytes = files.size();
    }

    @Override
    public void createProgressDialog() {
        if (progressDialog == null && isProgressDialogEnable()) {
            progressDialog = new TaskProgressDialog(context, this, getUiCreator());
            progressDialog.setTextMode(true);
            progressDialog.setPauseCheck(helper);
        }
    }

    public byte[] getBuffer() {
        return buffer;
    }

    TransferProgress getProgress() {
        return progress;
    }

    /**
     * copyApp calls this only for entries that the overwrite prompt skips.
     */
    protected void onEntryDone(String entry) {
        processedCount++;
    }

    // Samples the transferred bytes once per interval to compute speed and remaining time.
    private class SpeedTracker {
        /**
         * samples is a ring of the byte increments from the last ten ticks, and sampleSum is kept
         * equal to their sum.
         */
        private final int sampleCount = 10;
        private final int intervalMs = 1000;
        private long[] samples = new long[sampleCount];
        private int ticks = 0;
        private int index = 0;
        private long sampleSum = 0;

        /**
         * The assignment to handler survives because field initializers such as handler = null run
         * before the constructor body.
         */
        public SpeedTracker() {
            Arrays.fill(samples, 0);
            handler = FooApp.mainHandler;
        }

        /**
         * Reads a sample from earlier ticks and wraps around the ring, e.g. index 0 and ago 3 give
         * (0 - 3 + 10) % 10 = 7.
         */
        private long sampleAt(int ago) {
            int i = (index - ago + sampleCount) % sampleCount;
            return samples[i];
        }

        /**
         * Value of progress.elapsedTime at the last sample; it is updated only while a listener
         * exists, so the first sample after a gap includes every byte from the gap.
         */
        private Long lastBytes = 0l;
        private Handler handler = null;
        private boolean tickStopped = false;
        private Runnable tickTask = new Runnable() {
            @Override
            public void run() {
                ticks++;
                TransferProgress progress = getProgress();
                if (hasProgressListener()) {
                    long inc = progress.elapsedTime - lastBytes;
                    // Swaps the increment stored ten ticks ago out of the rolling sum before
                    // overwriting that slot.
                    sampleSum += inc - samples[index];
                    samples[index] = inc;
                    lastBytes = progress.elapsedTime;
                    // True once this tick and the three before it each saw no new bytes, which
                    // takes more than three ticks.
                    boolean zeroTwoSec = (inc == 0l && (ticks > 3) && sampleAt(1) == 0 && sampleAt(2) == 0 && sampleAt(3) == 0);
                    if ((progress.speed > 0 && progress.elapsedTime >= progress.speed) || zeroTwoSec) {
                        progress.total = 0;
                    } else {
                        // Average bytes per second over up to ten seconds, e.g. after 4 ticks with
                        // sampleSum 4,000,000 the rate is 4,000,000 / 4.0 = 1,000,000.
                        progress.total = (int) ((float) sampleSum / ((Math.min(ticks, sampleCount) * intervalMs) / 1000.0));
                    }
                    progress.rangeStart = progress.total;
                    // Remaining time in milliseconds, e.g. 5,000,000 bytes left at 1,000,000 per
                    // second give 5 * 1000 = 5000; it is 0 when done equals total and -1 when the
                    // rate is zero with bytes still left.
                    if (progress.rangeStart > 0 && progress.speed >= progress.elapsedTime) {
                        progress.rangeEnd = (progress.speed - progress.elapsedTime) / progress.rangeStart * 1000;
                    } else {
                        if (progress.speed == progress.elapsedTime) {
                            progress.rangeEnd = 0;
                        } else {
                            progress.rangeEnd = -1;
                        }
                    }
                    // Samples are still taken in other states, but listeners are notified only
                    // while the status is 1.
                    if (getTaskStatus() == 1)
                        onProgress(progress);
                }
                // Moves to the slot for the next tick; the index advances even on ticks with no
                // listener.
                index = ticks % sampleCount;
                // Reschedules itself every interval until stop() sets tickStopped.
                if (handler != null && !tickStopped) handler.postDelayed(tickTask, intervalMs);
            }

        };

        public void start() {
            if (handler != null) {
                handler.postDelayed(tickTask, intervalMs);
            }

        }

        /**
         * Setting tickStopped first also stops a tick that is already running from posting itself
         * again.
         */
        public void stop() {
            tickStopped = true;
            if (handler != null) handler.removeCallbacks(tickTask);
        }

    }

    @Override
    public int getTaskType() {
        return 1;
    }

    @Override
    public String getSuccessTitle() {
        return ResourceUtil.getString(StringIds.action_copy) + "-" + ResourceUtil.getString(StringIds.task_success);
    }

    @Override
    public String getFailedTitle() {
        return ResourceUtil.getString(StringIds.action_copy) + "-" + ResourceUtil.getString(StringIds.task_fail);
    }

    @Override
    public String getRunningTitle() {
        return ResourceUtil.getString(StringIds.action_copy) + ResourceUtil.getString(StringIds.action_etc);
    }

    /**
     * Each caller passes 1, so doneBytes counts finished entries against totalBytes, which holds
     * the entry count.
     */
    protected void advanceCount(String entry, int len) {
        progress.message = entry;
        progress.doneBytes += len;
    }

    @Override
    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.hide();
        }
    }

    /**
     * elapsedTime is the running byte total that the tracker samples and compares with
     * progress.speed.
     */
    protected void addBytesDone(String entry, long done) {
        progress.message = entry;
        progress.elapsedTime += done;
    }

    /**
     * bytesReceived holds the size of the current entry, and bytesSent is only ever added to in
     * this class, so it accumulates across entries.
     */
    protected void updateFileProgress(String entry, long total, long done) {
        progress.message = entry;
        progress.bytesReceived = total;
        progress.bytesSent += done;
    }

    private TaskProgressDialog progressDialog = null;

    protected boolean autoCheck = true;

    @Override
    public boolean isProgressDialogShown() {
        return progressDialog != null && progressDialog.isShowing();
    }

    @Override
    protected void onFinished() {
        speedTracker.stop();
    }

    @Override
    protected void onStop() {
        stopped = true;
    }

    @Override
    public void setContext(Context context) {
        super.setContext(context);
        this.context = context;
    }

    @Override
    public void showProgressDialog(boolean requestRefresh) {
        if (isProgressDialogEnable()) {
            createProgressDialog();
            progressDialog.requestRefresh(requestRefresh);
        }
    }

    boolean askEnabled = true;
    boolean lastCopyFailed = false;

    /**
     * Returns true only when every entry was copied or skipped; every false return either sets a
     * result code or leaves a result set earlier, and the wake locks are always released in
     * finally.
     */
    @Override
    public boolean task() {
        try {
            KeepAwakeManager.acquireAll();
            // A failed reload is ignored, and the destination keeps whatever state loadFromCache
            // left.
            if (!this.app.loadFromCache()) {
                try {
                    this.app.reload();
                } catch (Exception e) {
                }
            }
            // An empty list succeeds at once without allocating the buffer or starting the
            // tracker.
            if (items.size() == 0) return true;
            buffer = new byte[1024 * 128];

            TaskResult.ErrorResult pg = null;
            // The space check covers only local destinations whose total size is known, and it
            // asks for the bytes still to be written.
            if (PathUtils2.isLocalPath(app.getLocation()) && progress.speed > 0) {
                pg = checkLocalDestSpaceAvailable(app.getIdentifier(), progress.speed - progress.elapsedTime);
                if (pg != null) {
                    setTaskResult(6, pg);
                    return false;
                }
            }

            // The tracker starts only after the space check passes; onFinished stops it.
            speedTracker.start();
            while (items.size() > 0) {
                if (stopped) return false;
                // 此处先取出一个app
                AppEntry item = (AppEntry) items.remove(0);
                // The first entry that fails ends the whole run, and the remaining entries stay in
                // items.
                if (!copyApp(item)) return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // An UnsupportedOperationException cause maps to result 5; any other exception maps to
            // 10000 unless the space recheck finds too little room and replaces it with 6.
            if (e.getCause() != null && e.getCause() instanceof UnsupportedOperationException) {
                setTaskResult(5, new TaskResult.ErrorResult(e.getMessage(), e));
                return false;
            }
            setTaskResult(10000, new TaskResult.ErrorResult(e.getMessage(), e));
            if (progress.speed > 0) {
                TaskResult.ErrorResult pg = checkLocalDestSpaceAvailable(app.getIdentifier(), progress.speed - progress.elapsedTime);
                if (pg != null) {
                    setTaskResult(6, pg);
                }
            }
            return false;
        } finally {
            helper.reset();
            KeepAwakeManager.releaseAll();
        }
    }

    /**
     * Resolves name conflicts, then writes either a zip or a plain apk; it returns false after
     * setting a result code, or without one on stop, on a failed input open or on a short copy.
     */
    private boolean copyApp(AppEntry entry) {
        try {
            String dest = entry.buildApkPath(app.getIdentifier());
            FileItem2 outFile = FileItem2.create(dest);
            // The destination counts as existing only if loadFromCache succeeds.
            boolean destExists = outFile.loadFromCache();
            if (askEnabled && destExists) {
                helper.applyArgs(dest, false, entry, outFile);
                helper.begin();
                int r = 1;
                if (helper != null) {
                    lastCopyFailed = false;
                    // A blocking answer with result 1 turns off the prompt for the remaining
                    // entries, which then reuse the previous decision.
                    if (helper.blocking && helper.resultCode == 1)
                        askEnabled = false;
                    r = helper.resultCode;
                    // Result 5 marks that existing targets get a new, non-duplicate name instead
                    // of being overwritten; with the prompt off this choice carries over to later
                    // entries.
                    if (r == 5) {
                        lastCopyFailed = true;
                    }
                }
                // A skipped entry still adds its full size to the byte total and 1 to the entry
                // count, so remaining time and completion stay consistent.
                if (r == 2) {
                    onEntryDone(entry.getLocation());
                    addBytesDone(entry.getLocation(), entry.getSize());
                    advanceCount(entry.getLocation(), 1);
                    return true;
                }
                // Result 3 cancels the whole run with result code 1.
                if (r == 3) {
                    setTaskResult(1, null);
                    return false;
                }
            }
            if (destExists && lastCopyFailed) {
                outFile = FileItem2.create(FileActions.getNonDuplicateName(dest));
            }
            // Publishes the entry name without adding bytes.
            addBytesDone(entry.getLocation(), 0);
            if (entry.hasSplitApks()) {
                if (!saveSplitApp(entry, outFile)) {
                    return false;
                }
            } else {
                // The entry size goes to both streams under the fileLength key.
                TypedMap mapIn = new TypedMap();
                mapIn.putValue("fileLength", entry.getSize());
                InputStream in;
                try {
                    in = entry.openInputStream3(mapIn);
                } catch (Exception e) {
                    // A failure to open the source returns false without setting a result code.
                    return false;
                }
                if (in == null) {
                    String title = entry.getTitle2();
                    String error = MessageFormat.format(FooApp.context.getString(StringIds.failed_to_copy), title);
                    setTaskResult(2, new TaskResult.ErrorResult(error, null));
                    return false;
                }
                OutputStream out;
                try {
                    // If the output cannot be opened, the input is closed before the exception
                    // reaches the outer handlers.
                    out = outFile.openOutputStream2(mapIn);
                } catch (Exception e) {
                    StreamUtils.closeQuietly(in);
                    throw e;
                }
                long transferred = 0;
                // Sets bytesReceived to the entry size before the first read.
                updateFileProgress(entry.getLocation(), entry.getSize(), 0);
                try {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        // On stop the partial output is closed and deleted, so no truncated apk
                        // stays behind.
                        if (stopped) {
                            if (out != null) {
                                try {
                                    out.close();
                                    out = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                outFile.deleteQuietly();
                            }
                            return false;
                        }
                        out.write(buffer, 0, len);
                        transferred += len;
                        updateFileProgress(entry.getLocation(), entry.getSize(), len);
                        addBytesDone(entry.getLocation(), len);
                    }
                    out.flush();
                } catch (Exception e) {
                    if (e.getCause() != null && e.getCause() instanceof UnsupportedOperationException)
                        setTaskResult(5, new TaskResult.ErrorResult(e.getMessage(), e));
                    else {
                        e.printStackTrace();
                        setTaskResult(10000, new TaskResult.ErrorResult(e.getMessage(), e));
                    }
                    return false;
                } finally {
                    StreamUtils.closeQuietly(in);
                    if (out != null) {
                        // A failing close here escapes to the outer IOException handler.
                        out.close();
                    }
                    //验证下文件是否已经完整传输
                    if (transferred < entry.getSize()) {
                        // A copy shorter than the entry size fails here, even when no error was
                        // raised.
                        return false;
                    }
                }
            }
            // Only a plain copy that reached the full size, or a zip that saveSplitApp completed,
            // gets here.
            advanceCount(entry.getLocation(), 1);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            if (e.getCause() != null && e.getCause() instanceof UnsupportedOperationException)
                setTaskResult(5, new TaskResult.ErrorResult(e.getMessage(), e));
            else {
                // Uses the exception message when present, otherwise a generic copy failure with
                // an empty title.
                String error = e.getMessage();
                if (error != null) {
                    setTaskResult(10000, new TaskResult.ErrorResult(error, e));
                } else {
                    error = MessageFormat.format(context.getString(StringIds.failed_to_copy), "");
                    setTaskResult(10000, new TaskResult.ErrorResult(error, e));
                }
            }
            return false;
        } catch (Exception e) {
            String error = MessageFormat.format(context.getString(StringIds.failed_to_copy), "");
            setTaskResult(10000, new TaskResult.ErrorResult(error, e));
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies one file into the open archive as entry entryName; it logs failures and returns false
     * without setting a task result, and the caller deletes the archive.
     */
    private boolean addZipEntry(AppEntry entry, FileItem2 file, ZipOutputStream out, String entryName) {
        // Uses its own 128 KiB buffer rather than the task's shared one.
        byte[] buffer = new byte[1024 * 128];
        InputStream in = null;

        try {
            // java.util.zip rejects a duplicate entry name with a ZipException, which leads to a
            // false return.
            out.putNextEntry(new ZipEntry(entryName));

            in = file.openInputStream3(null);
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                updateFileProgress(entry.getLocation(), entry.getSize(), len);
                addBytesDone(entry.getLocation(), len);
            }
            out.closeEntry();
            in.close();
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (in != null) StreamUtils.closeQuietly(in);
        }
        return false;
    }

    // Packs the base apk, the app icon and all split apks into one zip archive.
    private boolean saveSplitApp(AppEntry entry, FileItem2 out) {
        // This path checks neither the stopped flag nor the written size.
        LogUtil.logError("FvAppBackupTask", "saveSplitApp " + entry.getTitle2());
        try {
            // Icon and archive entries are named by file name, so the icon entry is always called
            // icon.png.
            String iconPath = StoragePaths.tmpDir + "/" + "icon.png";
            Drawable d = PackageUtils.getAppIcon(FooApp.context, entry.getPackageName(), null);
            Bitmap b = AndroidUtils.drawableToBitmap(d);
            ImageUtils.saveAsPng(b, iconPath);
            List<String> files = new ArrayList<>();
            // The base apk comes first, then the icon, then each split apk in the order
            // getSplitApks returns them.
            files.add(entry.getIdentifier());
            files.add(iconPath);
            for (String file : entry.getSplitApks()) {
                files.add(file);
            }

            ZipOutputStream out2 = new ZipOutputStream(out.openOutputStream2(null));
            out2.setMethod(ZipOutputStream.DEFLATED);
            // Level 0 keeps the DEFLATED method but applies no compression, so the archive is
            // about as large as its inputs.
            out2.setLevel(0);
            for (String file : files) {
                // The icon bytes also count toward the progress totals, even though they were
                // never part of the sizes summed in the constructor.
                if (!addZipEntry(entry, FileItem2.create(file), out2, PathUtils2.getName(file))) {
                    LogUtil.logError("FvAppBackupTask", "saveSplitApp failed");
                    try {
                        out2.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Any entry failure deletes the whole archive rather than keeping a partial
                    // one.
                    out.deleteQuietly();
                    return false;
                }

            }
            out2.close();
            try {
                // A failed media scan still counts as success; it only releases ScanHelper.
                FileScanner.scan(out.getIdentifier());
            } catch (ScanException e) {
                e.printStackTrace();
                ScanHelper.release();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
