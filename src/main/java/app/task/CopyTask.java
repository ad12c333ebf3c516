/*
 * Copies a list of source items into one destination folder, across local paths and netdisk
 * providers, and reports progress while it runs. task() checks the destination, refuses to copy a
 * folder into itself, allocates the copy buffer, can start a CountTask to total bytes and entries,
 * checks local free space and then hands each queued item to copyItem in order, stopping at the
 * first failure. copyItem settles name conflicts through a FileOverwriteTask, resumes partial
 * targets, streams bytes and expands folders through a queue of pending entries. Both write into
 * one shared TransferProgress, which the inner SpeedTracker reads once a second on the main
 * handler to compute speed and remaining time. After execution, newly created media paths are
 * passed to the media scanner.
 */
package app.task;

import app.util2.AndroidUtils;
import app.util2.AndroidVersion;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.galnono.android.FooApp;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskResult;
import com.galnono.android.task.TaskStatusListener;

import app.backup.FileActions;
import app.permission.FileOverwriteTask;
import app.dialogs.TaskProgressDialog;
import app.document.MediaStoreRefresher;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.item.NetdiskFile;
import app.item.RemoteException2;
import app.media.FileScanner;
import app.media.ScanException;
import app.media.ScanHelper;
import app.model.TaskContext;
import app.netdisk2.BaiduHelper;
import app.util2.PathUtils2;
import app.util2.StreamUtils;
import app.util2.KeepAwakeManager;
import app.util2.ResourceUtil;
import app.util2.TypedMap;

import ftpserver.session.TransferProgress;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CopyTask
        extends BaseTask {
    /**
     * FileItem entries pairing a source with its full destination path; task() consumes them from
     * the front, so items left here after a failure were never attempted.
     */
    protected ArrayList items = new ArrayList<>();
    /**
     * Counts entries left uncopied because the user chose to skip them or because source and
     * target were the same path.
     */
    protected int skippedCount = 0;
    /**
     * When true and the totals are still -1, task() starts a CountTask to fill in the totals
     * before copying.
     */
    protected boolean startWhenReady = true;
    /**
     * Set by onStop; polled before each pending entry and after each buffer read, so a stop takes
     * effect within one read.
     */
    protected boolean cancelled = false;
    /**
     * Shared progress record written by the copy thread and read by SpeedTracker's timer and the
     * progress dialog.
     */
    protected TransferProgress progress = new TransferProgress();
    /**
     * Conflict prompt; copyItem reads its blocking flag and resultCode right after begin() to
     * choose skip, abort, resume, rename or overwrite.
     */
    protected FileOverwriteTask copyEngine = new FileOverwriteTask();
    protected List selectedFiles = new ArrayList<>();
    /**
     * Destination paths of media files copied by this task, handed to FileScanner after execution.
     */
    public List createdPaths = new ArrayList<>();
    /**
     * Normalized local parent folders (no trailing slash) touched by the copy, passed to the
     * scanner together with createdPaths.
     */
    public Set createdDirs = new HashSet<>();
    /**
     * Used to load the error strings and to build the dialog; the list constructor takes it from
     * FooApp.context, and setContext replaces it.
     */
    private Context context;
    private FileItem2 destination;
    /**
     * Null until task() allocates it from getBufferSize; copyItem reuses the one array for every
     * file.
     */
    private byte[] buffer = null;
    /**
     * Counting task that fills in the totals; kept so onStop can stop it too.
     */
    private CountTask runningTask = null;
    private SpeedTracker speedTracker = new SpeedTracker();
    private TaskProgressDialog progressDialog = null;
    protected boolean enabled = true;
    protected boolean scanEnabled = true;
    /**
     * Optional map from a source item to an already opened InputStream, used before opening the
     * source itself.
     */
    private Map streamMap;

    /**
     * Queues one source under the destination folder. The target name is the item's title, else
     * the last segment of its path, replaced by an "item_paste_name" extra and then by a non-empty
     * newName. Example: dest "/sdcard/Music" and title "a.mp3" give "/sdcard/Music/a.mp3". With a
     * null file only the destination is set, the queue stays empty and task() succeeds at once.
     */
    public CopyTask(FileItem2 file, FileItem2 dest, String newName, TaskContext taskContext) {
        super(taskContext);
        this.destination = dest;
        if (file == null) {
            return;
        }
        this.selectedFiles.add(file);
        // Appends a trailing slash when the destination lacks one, so joining the name never
        // merges two segments.
        String parent = this.destination.getIdentifier();
        if (!this.destination.getIdentifier().endsWith("/")) {
            parent = this.destination.getIdentifier() + "/";
        }
        String name = file.getTitle2();
        if (name == null) {
            name = PathUtils2.getName(file.getIdentifier());
        }
        if (file.getExtra("item_paste_name") != null) {
            name = (String) file.getExtra("item_paste_name");
        }
        if (newName != null && newName.length() > 0) {
            name = newName;
        }
        String dstPath = parent + name;
        // A size of 0 marks an entry with no bytes written yet; copyItem only tries to resume when
        // this is positive or the user picked resume.
        this.items.add(new FileItem(file, dstPath, 0L));
        this.startWhenReady = true;
    }

    /**
     * Same naming rules as the single-item constructor, without an explicit new name; null entries
     * are skipped.
     */
    public CopyTask(List selectedFiles, FileItem2 dest, TaskContext taskContext) {
        super(taskContext);
        this.destination = dest;
        this.context = FooApp.context;
        String parent = this.destination.getIdentifier();
        if (!this.destination.getIdentifier().endsWith("/")) {
            parent = this.destination.getIdentifier() + "/";
        }
        for (FileItem2 file : (List<FileItem2>) selectedFiles) {
            if (file == null) continue;
            this.selectedFiles.add(file);
            String name = file.getTitle2();
            if (name == null) {
                name = PathUtils2.getName(file.getIdentifier());
            }
            if (file.getExtra("item_paste_name") != null) {
                name = (String) file.getExtra("item_paste_name");
            }
            String dstPath = parent + name;
            this.items.add(new FileItem(file, dstPath, 0L));
        }
        this.startWhenReady = true;
    }

    /**
     * Copies one queued item, including everything under it when it is a folder. Entries go
     * through a FIFO list: each folder's children are appended at the end, so the tree is walked
     * breadth-first. Returns true when every entry was copied or skipped; returns false on cancel,
     * abort or error, with the task result set for most failures.
     */
    private boolean copyItem(FileItem item) {
        FileItem2 src = item.file;
        String dest = item.name;
        byte[] buffer = this.getBuffer();
        // Records the destination's local parent folder, trimmed of its trailing slash, for the
        // media scan.
        String dir = PathUtils2.getParentPath(dest);
        if (PathUtils2.isLocalPath(dir)) {
            if (dir.endsWith("/")) {
                dir = dir.substring(0, dir.length() - 1);
            }
            this.createdDirs.add(PathUtils2.normalizePath(dir));
        }
        String srcPath = src.getIdentifier();
        ArrayList pendingItems = new ArrayList<>();
        // True only when source and destination are netdisk paths with the same provider and the
        // same user, which sends the copy down the server-side branch.
        boolean samePage = PathUtils2.isNetdiskPath(srcPath) && PathUtils2.isNetdiskPath(item.name) && PathUtils2.getProviderName(srcPath).equals(PathUtils2.getProviderName(item.name)) && PathUtils2.getUser(srcPath).equals(PathUtils2.getUser(item.name));
        try {
            pendingItems.add(item);
            // Stays true until the first entry has been handled; later passes use it to count the
            // previous entry as done.
            boolean firstPage = true;
            // Cleared when the first entry's target is absent, after which every later entry is
            // treated as non-existing without a cache lookup.
            boolean checkExisting = true;
            // Set when the conflict prompt answers 5 and kept until the prompt answers again, so
            // later conflicting entries also get non-duplicate names.
            boolean renameOnConflict = false;
            while (pendingItems.size() > 0) {
                if (!firstPage) {
                    // srcPath still holds the previous entry's path here, so this counts that
                    // entry as done before moving on.
                    this.updateCurrentFile(srcPath, 1);
                }
                if (this.cancelled) {
                    return false;
                }
                FileItem currentItem = (FileItem) pendingItems.remove(0);
                srcPath = currentItem.file.getIdentifier();
                String dstPath = currentItem.name;
                FileItem2 dst = FileItem2.create(dstPath);
                boolean exists;
                if (checkExisting) {
                    exists = dst.loadFromCache();
                    if (!exists && firstPage) {
                        checkExisting = false;
                    }
                } else {
                    exists = false;
                }
                boolean resume = false;
                if (checkExisting && exists) {
                    int res = 1;
                    // An entry marked selected by the finally block below skips the prompt and
                    // turns off later existence checks.
                    if (!currentItem.selected) {
                        // Resume is offered only when the target path passes isTrackedPath, either
                        // end supports resume, and the target is non-empty but shorter than the
                        // source; e.g. 400 of 1000 bytes qualifies, 0 or 1000 do not.
                        boolean canResume = CopyTask.isTrackedPath(dstPath) && (PathUtils2.supportsResume(currentItem.file.getIdentifier()) || PathUtils2.supportsResume(dst.getIdentifier())) && dst.getSize() > 0L && dst.getSize() < currentItem.file.getSize();
                        this.copyEngine.applyArgs(dstPath, canResume, currentItem.file, dst);
                        this.copyEngine.begin();
                        FileOverwriteTask engine = this.copyEngine;
                        if (engine != null) {
                            // A blocking prompt answering 1 also stops the existence checks for
                            // the remaining entries.
                            if (engine.blocking && engine.resultCode == 1) {
                                checkExisting = false;
                            }
                            // Codes as handled below: 2 skips the entry, 3 aborts with task result
                            // 1, 4 resumes, 5 renames; anything else goes on to overwrite.
                            res = engine.resultCode;
                            renameOnConflict = res == 5;
                        }
                    } else {
                        checkExisting = false;
                    }
                    if (res == 2) {
                        this.countSkipped(srcPath);
                        // A skipped file still adds its full size to the done bytes so the byte
                        // total can reach the counted total.
                        this.addBytesProgress(srcPath, currentItem.file.getSize());
                        firstPage = false;
                        continue;
                    }
                    if (res == 3) {
                        this.setTaskResult(1, null);
                        return false;
                    }
                    resume = res == 4;
                }
                // Uses the top-level source and item rather than the current entry; success counts
                // one entry done, anything else fails the whole item.
                if (samePage) {
                    // both ends on the same netdisk account: copy on the server side
                    if (((NetdiskFile) src).matchesChild(FileItem2.create(PathUtils2.getParentPath(item.name)))) {
                        this.updateCurrentFile(srcPath, 1);
                        firstPage = false;
                        continue;
                    }
                    String errMsg3 = MessageFormat.format(this.context.getString(StringIds.failed_to_copy), src.getTitle2());
                    this.setTaskResult(10000, new TaskResult.ErrorResult(errMsg3, null));
                    return false;
                }
                if (renameOnConflict) {
                    // FileActions.getNonDuplicateName supplies a free name next to the conflicting
                    // one.
                    String newDstPath = FileActions.getNonDuplicateName(dstPath);
                    dst = FileItem2.create(newDstPath);
                    dstPath = newDstPath;
                }
                // Copying a path onto itself is counted as skipped, and its bytes as done.
                if (PathUtils2.isSamePath(currentItem.file.getIdentifier(), dstPath)) {
                    this.countSkipped(dstPath);
                    this.addBytesProgress(srcPath, currentItem.file.getSize());
                    firstPage = false;
                    continue;
                }
                boolean creatingDir = currentItem.file.isDirectory2();
                if (!creatingDir) {
                    long fileLength = currentItem.file.getSize();
                    // Adding 0 bytes only moves the current-path marker to this file.
                    this.addBytesProgress(srcPath, 0L);
                    // Resumes only when the entry had partial bytes or the user chose resume, the
                    // target path passes isTrackedPath and the target still exists; the offset
                    // then becomes the target's current length. Example: a 1000-byte source with a
                    // 400-byte target reads from offset 400 and starts copied at 400.
                    boolean retry = (currentItem.size > 0L || resume) && CopyTask.isTrackedPath(dstPath) && dst.loadFromCache();
                    if (retry) {
                        currentItem.size = dst.getSize();
                    }
                    if (!retry || currentItem.size <= 0L) {
                        currentItem.size = 0L;
                    }
                    // A target that already has the full non-zero length is left as it is and no
                    // bytes are added to the progress.
                    if (retry && currentItem.size == fileLength && fileLength != 0L) {
                        firstPage = false;
                        continue;
                    }
                    // Options handed to both open calls: the full length, plus the resume offset
                    // when one applies.
                    TypedMap map = new TypedMap();
                    map.put("fileLength", fileLength);
                    if (retry && currentItem.size > 0L) {
                        map.put("offset", currentItem.size);
                    }
                    // A stream supplied through setStreamMap takes precedence over opening the
                    // source.
                    InputStream input = this.streamMap != null ? (InputStream) this.streamMap.get(currentItem.file) : null;
                    if (input == null) {
                        try {
                            input = currentItem.file.openInputStream3(map);
                        } catch (Exception exception) {
                            throw exception;
                        }
                    }
                    // No stream and no exception still fails the item, with result 2.
                    if (input == null) {
                        String errMsg2 = MessageFormat.format(FooApp.context.getString(StringIds.failed_to_copy), currentItem.file.getTitle2());
                        this.setTaskResult(2, new TaskResult.ErrorResult(errMsg2, null));
                        return false;
                    }
                    if (BaiduHelper.isBaiduFile(dst) && PathUtils2.isLocalPath(srcPath)) {
                        // Passes the local source path under "local" to the output stream for
                        // targets that BaiduHelper.isBaiduFile accepts.
                        map.put("local", srcPath);
                    }
                    OutputStream dstStream;
                    // A failed open is retried once, and only for an absolute local target that is
                    // not writable, after making it writable; other failures close the input and
                    // rethrow to the outer handlers.
                    try {
                        dstStream = dst.openOutputStream2(map);
                    } catch (Exception exception3) {
                        if (!dst.getIdentifier().startsWith("/")) {
                            StreamUtils.closeQuietly(input);
                            throw exception3;
                        }
                        File file = new File(dst.getIdentifier());
                        if (file.canWrite()) {
                            StreamUtils.closeQuietly(input);
                            throw exception3;
                        }
                        // retry once after making a read-only local target writable
                        file.setWritable(true);
                        dstStream = dst.openOutputStream2(map);
                    }
                    // Starts the per-file progress at the resume offset rather than at zero.
                    this.updateFileProgress(srcPath, fileLength, currentItem.size);
                    // Counts bytes present in the target, starting from the resume offset, and is
                    // compared with the source length when the streams close.
                    long copied = currentItem.size;
                    try {
                        while (true) {
                            // Reads block by block through the shared 128 KiB buffer until end of
                            // stream, flushing the output before leaving the loop.
                            int read = input.read(buffer);
                            if (read == -1) {
                                dstStream.flush();
                                break;
                            }
                            if (this.cancelled) {
                                // drop the partial target file
                                if (dstStream != null) {
                                    try {
                                        dstStream.close();
                                        dstStream = null;
                                    } catch (Exception closeError) {
                                        closeError.printStackTrace();
                                    }
                                    dst.deleteQuietly();
                                }
                                return false;
                            }
                            dstStream.write(buffer, 0, read);
                            copied += read;
                            // Advances the entry's size along with the bytes written, so its
                            // offset matches the target if the copy is picked up again.
                            this.updateFileProgress(srcPath, fileLength, currentItem.size += read);
                            this.addBytesProgress(srcPath, read);
                        }
                    } catch (Exception copyError) {
                        // An UnsupportedOperationException cause is reported as result 5. Other
                        // errors are printed and reported as a failed copy; either way the item fails.
                        if (copyError.getCause() != null && copyError.getCause() instanceof UnsupportedOperationException) {
                            this.setTaskResult(5, new TaskResult.ErrorResult(copyError.getMessage(), copyError));
                        } else {
                            copyError.printStackTrace();
                            String errMsg4 = MessageFormat.format(FooApp.context.getString(StringIds.failed_to_copy), currentItem.file.getTitle2());
                            this.setTaskResult(10000, new TaskResult.ErrorResult(errMsg4, copyError));
                        }
                        return false;
                    } finally {
                        StreamUtils.closeQuietly(input);
                        if (dstStream != null) {
                            dstStream.close();
                        }
                        // an incomplete copy fails the item
                        if (copied < fileLength) {
                            return false;
                        }
                    }
                } else {
                    // A folder yields its children; a null listing ends the item as failed without
                    // setting a task result.
                    List children = currentItem.file.listAll();
                    if (children == null) {
                        return false;
                    }
                    try {
                        // Refreshes the target folder's state; any failure here is ignored and the
                        // children are still queued.
                        dst.reload();
                    } catch (Exception ignored) {
                        // ignored
                    }
                    if (!dstPath.endsWith("/")) {
                        dstPath = dstPath + "/";
                    }
                    // Each child maps to the folder's target path plus its own name, e.g. "/a/x"
                    // under target "/b/a/" becomes "/b/a/x", and is queued behind the entries
                    // already waiting.
                    for (int i = 0; i < children.size(); ++i) {
                        FileItem2 child = (FileItem2) children.get(i);
                        pendingItems.add(new FileItem(child, dstPath + PathUtils2.getName(child.getIdentifier()), 0L));
                    }
                    if (PathUtils2.isLocalPath(dstPath)) {
                        String dst2 = dstPath;
                        if (dstPath.endsWith("/")) {
                            dst2 = dstPath.substring(0, dstPath.length() - 1);
                        }
                        this.createdDirs.add(PathUtils2.normalizePath(dst2));
                    }
                }
                // Only entries flagged for scanning and lying on a media path are collected for
                // the scan.
                if (currentItem.needScan && PathUtils2.isMediaPath(dstPath)) {
                    this.createdPaths.add(dstPath);
                }
                // Copies the source's modification time to the target, for files and folders
                // alike.
                dst.setLastModified(currentItem.file.getLastModified());
                firstPage = false;
            }
            // Counts the last handled entry, which the loop's top-of-pass count never reaches.
            if (!firstPage) {
                this.updateCurrentFile(srcPath, 1);
            }
            return true;
        }
        catch (RemoteException2 exception3) {
            exception3.printStackTrace();
            // An UnsupportedOperationException cause maps to result 5; otherwise the exception
            // message, or the generic copy-failed text without a name, is reported with result
            // 10000.
            if (exception3.getCause() != null && exception3.getCause() instanceof UnsupportedOperationException) {
                this.setTaskResult(5, new TaskResult.ErrorResult(exception3.getMessage(), exception3));
            } else {
                String errMsg = exception3.getMessage();
                if (errMsg != null) {
                    this.setTaskResult(10000, new TaskResult.ErrorResult(errMsg, exception3));
                } else {
                    errMsg = MessageFormat.format(this.context.getString(StringIds.failed_to_copy), "");
                    this.setTaskResult(10000, new TaskResult.ErrorResult(errMsg, exception3));
                }
            }
            return false;
        }
        catch (Exception io) {
            String errMsg = MessageFormat.format(this.context.getString(StringIds.failed_to_copy), "");
            this.setTaskResult(10000, new TaskResult.ErrorResult(errMsg, io));
            io.printStackTrace();
            return false;
        }
        finally {
            // the next pending item skips the conflict prompt when this task is resumed
            if (pendingItems.size() > 0 && this.getTaskResult().code != 9) {
                ((FileItem) pendingItems.get(0)).selected = true;
            }
        }
    }

    /**
     * Counts the queued sources in the background so the totals become known; returns false only
     * when the queue is empty.
     */
    private boolean startSubTask() {
        if (this.items.size() <= 0) {
            return false;
        }
        // Collects the source of each queued item as the set to count.
        ArrayList<FileItem2> files = new ArrayList<>();
        for (FileItem item : (ArrayList<FileItem>) this.items) {
            files.add(item.file);
        }
        this.runningTask = new CountTask(files);
        this.runningTask.start(true);
        this.resetCurrentTask();
        // When counting finishes, updateProgress copies its totals into the shared progress
        // record.
        this.runningTask.addTaskStatusChangeListener(new TaskStatusListener() {
            @Override
            public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
                if (newStatus == BaseTask.TASK_STATUS_FINISH) {
                    CopyTask.this.updateProgress();
                }
            }
        });
        return true;
    }

    /**
     * Fills in the totals from the finished count; the count of entries adds files and folders,
     * e.g. 3 files in 2 folders give 5.
     */
    private void updateProgress() {
        if (this.runningTask == null) {
            return;
        }
        FolderStats result = this.runningTask.getResult();
        this.progress.totalBytes = result.totalSize;
        this.progress.totalCount = result.fileCount + result.dirCount;
    }

    /** Stops every copy still running (the floating-icon side asks it on exit). */
    public static void stopAll() {
        // Takes a copy of the task list under the sTasks lock so that stop() runs outside the
        // lock.
        List<BaseTask> running;
        synchronized (sTasks) {
            running = new ArrayList<>(sTasks);
        }
        for (BaseTask task : running) {
            if (task instanceof CopyTask) {
                task.stop();
            }
        }
    }

    /**
     * Decides whether a destination path can take part in resuming: only paths for which
     * AndroidUtils.getPathType returns 0 or 1 pass.
     */
    public static boolean isTrackedPath(String path) {
        int type = AndroidUtils.getPathType(path);
        return type == 0 || type == 1;
    }

    /**
     * Runs only when scanning is enabled; on KitKat with an external SD destination it also
     * refreshes the media store first. A ScanException is printed and ScanHelper is released.
     */
    private void scanCreatedFiles() {
        try {
            if (this.scanEnabled) {
                if (PathUtils2.isExternalSdPath(this.destination.getIdentifier()) && AndroidVersion.getSdkInt() == Build.VERSION_CODES.KITKAT) {
                    MediaStoreRefresher.refresh();
                }
                if (this.createdPaths.size() > 0) {
                    FileScanner.scan(this.createdPaths, this.createdDirs);
                }
            }
        }
        catch (ScanException scanException) {
            scanException.printStackTrace();
            ScanHelper.release();
        }
    }

    @Override
    public void createProgressDialog() {
        // Builds the dialog at most once, and only when the task allows a progress dialog.
        if (this.progressDialog == null && this.isProgressDialogEnable()) {
            this.progressDialog = new TaskProgressDialog(this.context, this, this.getUiCreator());
            this.progressDialog.setTextMode(true);
            // Gives the dialog the conflict engine as its pause check.
            this.progressDialog.setPauseCheck(this.copyEngine);
        }
    }

    public void setScanEnabled(boolean scanEnabled) {
        this.scanEnabled = scanEnabled;
    }

    @Override
    public String getFailedTitle() {
        return ResourceUtil.getString(StringIds.action_copy) + "-" + ResourceUtil.getString(StringIds.task_fail);
    }

    @Override
    public String getRunningTitle() {
        return ResourceUtil.getString(StringIds.action_copy) + ResourceUtil.getString(StringIds.action_etc);
    }

    @Override
    public String getSuccessTitle() {
        return ResourceUtil.getString(StringIds.action_copy) + "-" + ResourceUtil.getString(StringIds.task_success);
    }

    @Override
    public int getTaskType() {
        return BaseTask.TASK_TYPE_COPY;
    }

    /**
     * Returns null until task() has allocated the buffer.
     */
    public byte[] getBuffer() {
        return this.buffer;
    }

    @Override
    public void hideProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.hide();
        }
    }

    /**
     * Returns 131072 bytes (128 KiB) whatever the paths given.
     */
    public int getBufferSize(String file, String name) {
        return 131072;
    }

    @Override
    public boolean isProgressDialogShown() {
        return this.progressDialog != null && this.progressDialog.isShowing();
    }

    public FileItem2 getDestination() {
        return this.destination;
    }

    /**
     * Used by SpeedTracker to read the shared progress record.
     */
    TransferProgress getProgressInfo() {
        return this.progress;
    }

    public List getSelectedFiles() {
        return this.selectedFiles;
    }

    /**
     * Marks the file being handled and adds s to the finished-entry count.
     */
    protected void updateCurrentFile(String filePath, int s) {
        this.progress.currentPath = filePath;
        this.progress.doneCount += s;
    }

    @Override
    protected void onFinished() {
        this.speedTracker.stop();
    }

    @Override
    protected boolean onPause() {
        return false;
    }

    @Override
    protected void onPostExecute() {
        this.scanCreatedFiles();
    }

    @Override
    protected boolean onResume() {
        return false;
    }

    /**
     * Sets the cancel flag polled by the copy loop and stops any counting task still running.
     */
    @Override
    protected void onStop() {
        this.cancelled = true;
        if (this.runningTask != null) {
            this.runningTask.stop();
        }
    }

    /**
     * Adds to the running byte total; skipped and same-path files add their full size here as
     * well.
     */
    protected void addBytesProgress(String filePath, long bytes) {
        this.progress.currentPath = filePath;
        TransferProgress ftpSession = this.progress;
        ftpSession.doneBytes += bytes;
    }

    /**
     * Per-file progress: the file's total length and the bytes present in its target so far.
     */
    protected void updateFileProgress(String filePath, long total, long current) {
        this.progress.currentPath = filePath;
        this.progress.currentFileSize = total;
        this.progress.currentFileBytes = current;
    }

    /**
     * Increments skippedCount by one for each call.
     */
    protected void countSkipped(String path) {
        skippedCount++;
    }

    /**
     * Keeps its own copy of the context for error strings and the progress dialog.
     */
    @Override
    public void setContext(Context context) {
        super.setContext(context);
        this.context = context;
    }

    /**
     * Creates the dialog on first use, then asks it to refresh with the given background-progress
     * flag.
     */
    @Override
    public void showProgressDialog(boolean hideBgProgress) {
        if (this.isProgressDialogEnable()) {
            this.createProgressDialog();
            this.progressDialog.requestRefresh(hideBgProgress);
        }
    }

    public void setStartWhenReady(boolean start) {
        this.startWhenReady = start;
    }

    /**
     * Runs the whole copy while keep-awake is held; the finally block dismisses the conflict
     * engine and releases keep-awake on every exit.
     */
    @Override
    public boolean task() {
        try {

            KeepAwakeManager.acquireAll();
            // Loads the destination from cache and falls back to listing it; errors from the
            // listing are ignored.
            if (!this.destination.loadFromCache()) {
                try {
                    this.destination.loadDir();
                }
                catch (Exception aaw) {
                    // empty catch block
                }
            }

            // With nothing queued the task succeeds without allocating a buffer or starting the
            // timer.
            if (this.items.size() == 0) {
                return true;
            }
            // refuse to copy a folder into itself
            for (FileItem item : (ArrayList<FileItem>) this.items) {
                // A target starting with the source path plus "/" lies inside that source and
                // fails the task with result 7, e.g. source "/a/b" with target "/a/b/b"; the slash
                // keeps "/a/bc" from matching.
                String dst = item.file.getIdentifier();
                if (!dst.endsWith("/")) {
                    dst = dst + "/";
                }

                if (!item.name.startsWith(dst)) continue;
                this.setTaskResult(7, null);
                return false;
            }
            // The buffer size is taken from the first queued item.
            this.buffer = new byte[this.getBufferSize(((FileItem) this.items.get(0)).file.getIdentifier(), ((FileItem) this.items.get(0)).name)];
            // Totals of -1 mean nothing has been counted yet; the count then runs alongside the
            // copy, so the totals may still be unknown below.
            if (this.progress.totalCount == -1L && this.progress.totalBytes == -1L && this.startWhenReady && !this.startSubTask()) {
                return false;
            }
            // Checks free space only for a local destination with known totals, asking for what is
            // still left, e.g. 10 MB total with 4 MB done checks for 6 MB.
            if (PathUtils2.isLocalPath(this.destination.getIdentifier()) && this.progress.totalBytes > 0L) {
                TaskResult.ErrorResult result = this.checkLocalDestSpaceAvailable(this.destination.getIdentifier(), this.progress.totalBytes - this.progress.doneBytes);
                if (result != null) {
                    this.setTaskResult(6, result);
                    return false;
                }
            }
            this.speedTracker.start();
            // Copies items in queue order and stops at cancellation or at the first item that
            // fails, leaving the rest queued.
            while (this.items.size() > 0) {
                if (this.cancelled || !(this.copyItem((FileItem) this.items.remove(0)))) return false;
            }

            return true;
        }
        catch (Exception e2) {
            e2.printStackTrace();
            // An UnsupportedOperationException cause gives result 5; any other failure gives
            // 10000, which a failed free-space check then replaces with 6.
            if (e2.getCause() != null && e2.getCause() instanceof UnsupportedOperationException) {
                this.setTaskResult(5, new TaskResult.ErrorResult(e2.getMessage(), e2));
            } else {
                this.setTaskResult(10000, new TaskResult.ErrorResult(e2.getMessage(), e2));
                if (this.progress.totalBytes > 0L) {
                    TaskResult.ErrorResult result2 = this.checkLocalDestSpaceAvailable(this.destination.getIdentifier(), this.progress.totalBytes - this.progress.doneBytes);
                    if (result2 != null) {
                        this.setTaskResult(6, result2);
                    }
                }
            }
            return false;
        }
        finally {
            this.copyEngine.dismiss();
            KeepAwakeManager.releaseAll();
        }
    }



    /**
     * Sources found in this map are read from the given streams instead of being opened.
     */
    public void setStreamMap(Map map) {
        this.streamMap = map;
    }

    /**
     * Presets the engine to blocking with result 1, the same pair copyItem checks after begin() to
     * stop further existence checks.
     */
    public void resetCopyEngine() {
        this.copyEngine.blocking = true;
        this.copyEngine.succeeded = true;
        this.copyEngine.resultCode = 1;
    }

    /**
     * Measures transfer speed once a second on FooApp.mainHandler. Each tick stores the bytes done
     * since the last tick in a 10-slot ring and keeps a rolling sum of those slots, so speed is
     * the average over up to the last 10 seconds. Example: ticks of 100, 200 and 300 bytes give
     * 600 / 3 = 200 bytes per second. Samples are taken only while the task has a progress
     * listener.
     */
    private class SpeedTracker {
        private final int sampleCount;
        private final int intervalMs;
        private long[] samples;
        private int tickCount;
        private int sampleIndex;
        private long totalSpeed;
        private Long lastBytes;
        private Handler handler;
        private boolean stopped;
        private Runnable tick;

        public SpeedTracker() {
            this.sampleCount = 10;
            this.intervalMs = 1000;
            this.samples = new long[10];
            this.tickCount = 0;
            this.sampleIndex = 0;
            this.totalSpeed = 0L;
            this.lastBytes = 0L;
            this.handler = null;
            this.stopped = false;
            this.tick = new Runnable() {

                @Override
                public void run() {
                    ++SpeedTracker.this.tickCount;
                    TransferProgress item = CopyTask.this.getProgressInfo();
                    if (CopyTask.this.hasProgressListener()) {
                        long diff = item.doneBytes - SpeedTracker.this.lastBytes;
                        // Replaces the oldest slot in the rolling sum: adds the new difference and
                        // subtracts the value being overwritten.
                        SpeedTracker.this.totalSpeed += diff - SpeedTracker.this.samples[SpeedTracker.this.sampleIndex];
                        SpeedTracker.this.samples[SpeedTracker.this.sampleIndex] = diff;
                        SpeedTracker.this.lastBytes = item.doneBytes;
                        // Four ticks in a row with no new bytes, once more than three ticks have
                        // passed, force the speed to zero.
                        boolean tooSlow = diff == 0L && SpeedTracker.this.tickCount > 3 && SpeedTracker.this.sampleAt(1) == 0L && SpeedTracker.this.sampleAt(2) == 0L && SpeedTracker.this.sampleAt(3) == 0L;
                        if (item.totalBytes > 0L && item.doneBytes >= item.totalBytes || tooSlow) {
                            item.speed = 0;
                        } else {
                            // Divides by the number of filled slots in seconds, capped at 10, e.g.
                            // 600 bytes over 3 ticks give 200.
                            item.speed = (int)((float)SpeedTracker.this.totalSpeed / (Math.min(SpeedTracker.this.tickCount, 10) * 1000 / 1000.0));
                        }
                        if ((item.lastSpeed = item.speed) > 0L && item.totalBytes >= item.doneBytes) {
                            // Remaining milliseconds use whole seconds first: 5000 bytes left at
                            // 2000 bytes per second give 2 * 1000 = 2000.
                            item.remainingTime = (item.totalBytes - item.doneBytes) / item.lastSpeed * 1000L;
                        } else if (item.totalBytes == item.doneBytes) {
                            item.remainingTime = 0L;
                        } else {
                            item.remainingTime = -1L;
                        }
                        // Progress is only published while the task status is 1.
                        if (CopyTask.this.getTaskStatus() == 1) {
                            CopyTask.this.onProgress(item);
                        }
                    }
                    // Moves to the slot for the next tick, wrapping after 10.
                    SpeedTracker.this.sampleIndex = SpeedTracker.this.tickCount % 10;
                    // Re-posts itself every second until stop() sets the flag.
                    if (SpeedTracker.this.handler != null && !SpeedTracker.this.stopped) {
                        SpeedTracker.this.handler.postDelayed(SpeedTracker.this.tick, 1000L);
                    }
                }
            };
            Arrays.fill(this.samples, 0L);
            this.handler = FooApp.mainHandler;
        }

        /**
         * Reads the sample taken a given number of ticks back; adding 10 keeps the index
         * non-negative, e.g. index 1 and 3 ago give slot 8.
         */
        private long sampleAt(int ago) {
            int idx = (this.sampleIndex - ago + 10) % 10;
            return this.samples[idx];
        }

        /**
         * The first tick runs one second after start.
         */
        public void start() {
            if (this.handler != null) {
                this.handler.postDelayed(this.tick, 1000L);
            }
        }

        /**
         * The flag stops a tick already running from re-posting, and removeCallbacks drops the one
         * still waiting.
         */
        public void stop() {
            this.stopped = true;
            if (this.handler != null) {
                this.handler.removeCallbacks(this.tick);
            }
        }
    }
}
