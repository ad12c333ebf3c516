/*
 * Moves selected items to a destination, renaming in place where possible and otherwise copying
 * through the inherited task and then deleting the sources. The constructors pick the route:
 * isNested when the destination's storage type is 0 and the first source nests with it, and
 * isChild when the destination is an external SD path. task() first rejects any item whose target
 * lies inside its own source. It then renames items directly (merging into existing directories
 * through moveDirectory), delegates everything to moveItems, or runs super.task() and starts a
 * DeleteTask on the sources. Paths touched by renames are recorded so onPostExecute can run a
 * media scan.
 */
package app.task;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.backup.FileActions;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.item.RemoteException2;
import app.media.FileScanner;
import app.media.ScanException;
import app.media.ScanHelper;
import app.model.TaskContext;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import com.galnono.android.FooApp;
import com.galnono.android.task.TaskProgressListener;
import com.galnono.android.task.TaskResult;
import ftpserver.session.TransferProgress;

public class MoveTask extends CopyTask {

    /**
     * Selects the rename-first route in task(); items whose rename fails still fall through to the
     * copy route.
     */
    private boolean isNested = false;
    /**
     * Set only by the list constructor; sends the whole move through moveItems, which has no copy
     * fallback.
     */
    private boolean isChild = false;
    /**
     * Source paths skipped by the copy engine, created lazily in countSkipped and passed to the
     * DeleteTask constructor.
     */
    public List resultPaths;
    /**
     * Created only after a successful copy; removeProgressListener forwards to it.
     */
    protected DeleteTask subTask = null;
    /**
     * Local source directories that were renamed, each stored with a trailing slash and scanned as
     * directories in refreshMedia.
     */
    private List dirPaths = new ArrayList();
    /**
     * Local source files that were renamed, scanned as files in refreshMedia.
     */
    private List filePaths = new ArrayList();
    /**
     * Set after the first recorded rename; refreshMedia does nothing while it is false.
     */
    private boolean hasMoved = false;
    /**
     * Set only on the nested route, when the first source or the destination is a media path.
     */
    private boolean needsScan = false;
    /**
     * Reported through onProgress for items that need no move; the nested route sets its total to
     * the item count.
     */
    private TransferProgress transferProgress = new TransferProgress();

    /**
     * The single-item constructor never sets isChild, so only the nested route or the copy route
     * can apply.
     */
    public MoveTask(FileItem2 src, FileItem2 desPath, TaskContext cfgMgr) {
        super(src, desPath, null, cfgMgr);
        if (PathUtils2.getStorageType(desPath.getIdentifier()) == 0) {
            isNested = PathUtils2.isNestedPath(src.getIdentifier(), desPath.getIdentifier());
        }

        transferProgress.readable = false;
        transferProgress.writable = false;

    }

    public MoveTask(List<FileItem2> src, FileItem2 desPath, TaskContext cfgMgr) {
        super(src, desPath, cfgMgr);
        if (PathUtils2.getStorageType(desPath.getIdentifier()) == 0) {
            // Only the first source is compared, and the result stands for the whole list.
            isNested = PathUtils2.isNestedPath(src.get(0).getIdentifier(), desPath.getIdentifier());
        } else if (PathUtils2.isExternalSdPath(desPath.getIdentifier())) {
            isChild = PathUtils2.isNestedPath(src.get(0).getIdentifier(), desPath.getIdentifier());
        }
    }

    /**
     * Renames each item to its target and returns true only if the loop finishes. A failed rename
     * or an exception stops it with false, and nothing is copied instead. When both source and
     * target exist, the copy engine is consulted first. Code 2 counts the item as skipped. Code 1
     * deletes the target unless the two types differ or the delete fails, which sets result 9.
     * Code 3 aborts. Code 5 switches to a non-duplicate name.
     */
    private boolean moveItems(List<FileItem> src) {
        int i = 0;
        if (src != null || src.size() != 0) {
            try {
                for (i = 0; i < src.size(); i++) {
                    if (cancelled)
                        return false;

                    FileItem srcItem = src.get(i);
                    String srcPath = srcItem.file.getIdentifier();
                    // item.name holds the full target path, not a bare name.
                    String desPath = srcItem.name;
                    // A target equal to its source counts as done without touching the disk.
                    if (PathUtils2.isSamePath(srcPath, desPath)) {
                        updateCurrentFile(srcPath, 1);
                        onProgress(transferProgress);
                        continue;
                    }

                    FileItem2 srcFile = FileItem2.create(srcPath);
                    FileItem2 desFile = FileItem2.create(desPath);
                    boolean srcExist = srcFile.loadFromCache();
                    if (srcExist && desFile.loadFromCache()) {
                        copyEngine.applyArgs(desPath, false, srcItem.file, desFile);
                        // True when one side is a directory and the other a file; such a pair is
                        // never replaced.
                        boolean isType = srcFile.isDirectory2() != desFile.isDirectory2();

                        copyEngine.begin();

                        if (copyEngine.resultCode == 2) {
                            updateCurrentFile(srcPath, 1);
                            countSkipped(srcPath);
                            continue;
                        } else if (copyEngine.resultCode == 1) {
                            if (isType || !desFile.deleteQuietly()) {
                                String errMsg = (String) FooApp.context.getText(StringIds.operation_fail_file_exist);
                                this.setTaskResult(9, new TaskResult.ErrorResult(errMsg, null));
                                return false;
                            }
                        } else if (copyEngine.resultCode == 3) {
                            return false;
                        } else if (copyEngine.resultCode == 5) {
                            desPath = FileActions.getNonDuplicateName(desPath);
                            desFile = FileItem2.create(desPath);
                        }
                    }

                    // srcExist was read before the engine ran; a missing source is passed over
                    // with no progress update and no failure.
                    if (srcExist) {
                        if (srcFile.rename(desFile.getIdentifier())) {
                            updateCurrentFile(srcPath, 1);
                        } else {
                            return false;
                        }
                    }
                }

                return true;
            } catch (Exception e) {
                // Any exception becomes task result 10000 carrying its message.
                this.setTaskResult(10000, new TaskResult.ErrorResult(e.getMessage(), e));
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Walks depth first and adds only regular files by absolute path, never directories. A
     * directory whose listFiles returns null adds nothing. For example, dir/a.jpg and
     * dir/sub/b.jpg both end up in fileList.
     */
    private void collectFiles(File file, List fileList) {
        if (file.isDirectory()) {
            File[] items = file.listFiles();
            if (items != null) {
                for (File item : items) {
                    collectFiles(item, fileList);
                }
            }
        } else {
            fileList.add(file.getAbsolutePath());
        }
    }

    /**
     * Records a finished rename for the later media scan. The source no longer exists, so its kind
     * is judged by what now sits at desPath: a directory source gets a trailing slash, so
     * "/a/photos" is stored as "/a/photos/". Every file now under desPath is then added to
     * createdPaths.
     */
    private void recordMove(String srcPath, String desPath) {
        if (PathUtils2.isLocalPath(srcPath)) {
            if (!new File(desPath).isDirectory()) {
                filePaths.add(srcPath);
            } else {
                if (!srcPath.endsWith("/")) {
                    srcPath += "/";
                }
                dirPaths.add(srcPath);
            }
        }

        if (PathUtils2.isLocalPath(desPath)) {
            collectFiles(new File(desPath), createdPaths);
        }
    }

    // Moves the children of src into the existing directory desPath, then deletes src.
    private boolean moveDirectory(FileItem2 src, String srcPath, String desPath) throws RemoteException2 {
        // A non-directory source returns false, which the caller treats as a failed move.
        if (!src.isDirectory2()) {
            return false;
        }
        List<FileItem2> items = src.listAll();
        if (items != null) {
            for (FileItem2 item : items) {
                if (cancelled) {
                    return false;
                }
                // Swaps the srcPath prefix for desPath. With srcPath "/x/a", desPath "/y/a" and
                // item "/x/a/b/c.txt", the target is "/y/a/b/c.txt". Recursive calls keep the root
                // prefixes, so the mapping holds at any depth.
                FileItem2 desItem = FileItem2.create(desPath + item.getIdentifier().substring(srcPath.length()));
                if (item.isDirectory2()) {
                    if (desItem.loadFromCache()) {
                        if (desItem.isDirectory2()) {
                            // An existing directory at the target is merged recursively instead of
                            // being replaced.
                            if (!moveDirectory(item, srcPath, desPath)) {
                                return false;
                            }
                        } else {
                            // A directory meeting a file aborts the merge; children moved earlier
                            // stay at the destination.
                            return false;
                        }
                    } else {
                        if (!item.rename(desItem.getIdentifier())) {
                            return false;
                        }
                    }
                } else {
                    if (desItem.loadFromCache()) {
                        if (desItem.isDirectory2()) {
                            return false;
                        }
                        // An existing file is removed so the rename can take its place; a failed
                        // rename still aborts.
                        desItem.deleteQuietly();
                        if (!item.rename(desItem.getIdentifier())) {
                            return false;
                        }
                    } else {
                        if (!item.rename(desItem.getIdentifier())) {
                            return false;
                        }
                    }
                }
            }
        }
        // Reached only after every child moved, so an early return leaves src with its remaining
        // children.
        src.deleteQuietly();
        return true;
    }

    protected void refreshMedia() {
        // Runs three scans in order: directories, then moved files, then created files. A
        // ScanException skips the remaining scans and releases the scan helper.
        if (!hasMoved) {
            return;
        }
        try {
            FileScanner.scan(null, dirPaths);
            FileScanner.scan(filePaths, null);
            FileScanner.scan(createdPaths, null);
        } catch (ScanException e) {
            e.printStackTrace();
            ScanHelper.release();
        }
    }

    @Override
    public String getFailedTitle() {
        return ResourceUtil.getString(StringIds.action_move) + "-" + ResourceUtil.getString(StringIds.task_fail);
    }

    @Override
    public String getRunningTitle() {
        return ResourceUtil.getString(StringIds.action_move) + ResourceUtil.getString(StringIds.action_etc);
    }

    @Override
    public String getSuccessTitle() {
        return ResourceUtil.getString(StringIds.action_move) + "-" + ResourceUtil.getString(StringIds.task_success);
    }

    @Override
    public int getTaskType() {
        return TASK_TYPE_MOVE;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();

        // needsScan is set only on the nested route, so a copy-only move scans nothing here.
        if (needsScan && scanEnabled) {
            refreshMedia();
        }
    }

    @Override
    protected void countSkipped(String srcPath) {
        // Also records the path, creating the list on first use so it stays null when nothing is
        // skipped.
        super.countSkipped(srcPath);
        if (resultPaths == null) {
            resultPaths = new LinkedList();
        }
        resultPaths.add(srcPath);
    }

    @Override
    public void removeProgressListener(TaskProgressListener listener) {
        // The listener is detached from the delete sub-task as well, since that task reports
        // progress after the copy.
        super.removeProgressListener(listener);

        if (subTask != null)
            subTask.removeProgressListener(listener);
    }

    /**
     * Returns true when every item was renamed, or when the copy succeeded and the delete sub-task
     * was started; any refusal or failure returns false.
     */
    @Override
    public boolean task() {
        boolean redirected = true;
        boolean ret = false;

        try {
            Iterator iterator = this.items.iterator();

            FileItem item;
            String dst;
            while (iterator.hasNext()) {
                item = (FileItem) iterator.next();
                // dst here is the source path with a trailing slash. Source "/a/b" and target
                // "/a/b/c" match the prefix "/a/b/" and give result 8. The slash keeps "/a/bc"
                // from matching.
                dst = item.file.getIdentifier();
                if (!dst.endsWith("/")) {
                    dst = dst + "/";
                }

                if (item.name.startsWith(dst)) {
                    this.setTaskResult(8, null);
                    ret = false;
                    return ret;
                }
            }

            if (this.isNested) {
                this.transferProgress.total = this.items.size();
                this.transferProgress.writable = false;
                this.transferProgress.readable = false;
                this.onProgress(this.transferProgress);
                this.needsScan = PathUtils2.isMediaPath(((FileItem) this.items.get(0)).file.getIdentifier()) || PathUtils2.isMediaPath(this.getDestination().getIdentifier());
                List<FileItem> toCopyItems = new ArrayList();

                for (int i = 0; i < this.items.size(); ++i) {
                    if (this.cancelled) {
                        ret = false;
                        return ret;
                    }

                    item = (FileItem) this.items.get(i);
                    String srcPath = item.file.getIdentifier();
                    dst = item.name;
                    if (PathUtils2.isSamePath(srcPath, dst)) {
                        this.updateCurrentFile(srcPath, 1);
                        this.onProgress(this.transferProgress);
                    } else {
                        FileItem2 srcFile;
                        FileItem2 desFile;
                        // With this feature on, both paths are normalized before the items are
                        // created.
                        if (AndroidUtils.isFeatureOn3()) {
                            srcFile = FileItem2.create(PathUtils2.normalizePath(srcPath));
                            desFile = FileItem2.create(PathUtils2.normalizePath(dst));
                        } else {
                            srcFile = FileItem2.create(srcPath);
                            desFile = FileItem2.create(dst);
                        }
                        // The copy engine is consulted only when the target already exists.
                        if (srcFile.loadFromCache() && desFile.loadFromCache()) {
                            this.copyEngine.applyArgs(dst, false, item.file, desFile);
                            boolean isType = srcFile.isDirectory2() != desFile.isDirectory2();
                            this.copyEngine.begin();
                            int resultCode = this.copyEngine.resultCode;
                            if (resultCode == 2) {
                                this.updateCurrentFile(srcPath, 1);
                                this.countSkipped(srcPath);
                                continue;
                            }

                            if (resultCode == 1) {
                                if (isType) {
                                    String errMsg = (String) FooApp.context.getText(StringIds.operation_fail_file_exist);
                                    this.setTaskResult(9, new TaskResult.ErrorResult(errMsg, null));
                                    ret = false;
                                    return ret;
                                }

                                // An existing target directory is merged into rather than
                                // replaced, and the item needs no further rename.
                                if (desFile.isDirectory2()) {
                                    if (this.moveDirectory(srcFile, srcFile.getIdentifier(), desFile.getIdentifier())) {
                                        this.updateCurrentFile(srcPath, 1);
                                        this.recordMove(srcPath, dst);
                                        this.hasMoved = true;
                                        continue;
                                    }
                                    ret = false;
                                    return ret;
                                }
                                // Clears the existing target file so the rename below can replace
                                // it.
                                desFile.deleteQuietly();
                            } else {
                                if (resultCode == 3) {
                                    ret = false;
                                    return ret;
                                }

                                if (resultCode == 5) {
                                    dst = FileActions.getNonDuplicateName(dst);
                                    desFile = FileItem2.create(dst);
                                }
                            }
                        }

                        // The source is reloaded. Items whose rename fails are kept for the copy
                        // fallback, while missing sources are dropped without error.
                        if (srcFile.loadFromCache()) {
                            if (srcFile.rename(desFile.getIdentifier())) {
                                this.recordMove(srcPath, dst);
                                this.hasMoved = true;
                                this.updateCurrentFile(srcPath, 1);
                            } else {
                                toCopyItems.add(item);
                            }
                        }
                    }
                }

                // Everything was renamed, so no copy or delete is needed.
                if (toCopyItems.size() == 0) {
                    return true;
                }

                // Narrows the list so super.task() copies only the items whose rename failed.
                this.items = (ArrayList) toCopyItems;
            } else if (this.isChild) {
                ret = this.moveItems(this.items);
                return ret;
            }

            List<FileItem2> srcFileList = new ArrayList();

            // Items whose target equals their source are left out, so a source is not deleted
            // after being copied onto itself.
            for (int i = 0; i < this.items.size(); ++i) {
                if (!PathUtils2.isSamePath(((FileItem) this.items.get(i)).file.getIdentifier(), ((FileItem) this.items.get(i)).name)) {
                    srcFileList.add(((FileItem) this.items.get(i)).file);
                }
            }

            // The sources are deleted only after the copy succeeds. The sub-task is started with
            // start(false), and this method returns true without waiting for it.
            redirected = super.task();
            if (redirected && srcFileList.size() > 0) {
                this.subTask = new DeleteTask(srcFileList, this.getResultPaths(), false, this.getUiCreator());
                this.subTask.start(false);
                ret = true;
            } else {
                ret = redirected;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.setTaskResult(10000, new TaskResult.ErrorResult(e.getMessage(), e));
            ret = false;
        } finally {
            // Runs on every exit, including the early returns, so the engine never keeps the
            // arguments of the last item.
            this.copyEngine.reset();
        }

        return ret;
    }

    /**
     * Stays null until some item is skipped.
     */
    public List getResultPaths() {
        return this.resultPaths;
    }
}
