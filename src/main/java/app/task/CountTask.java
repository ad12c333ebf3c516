/*
 * Totals the files, folders and byte sizes under a set of selected items by walking them
 * depth-first on a stack of FolderStats nodes that mirror the folder tree. The constructor seeds
 * one root node per selected item. task() expands each folder by listing it and handing every
 * entry to visitItem, which counts files and queues subfolders as child nodes. updateCounters
 * carries each count up to every ancestor and into one shared CountProgress that is reported after
 * every step, and getResult merges the roots once task() has run.
 */
package app.task;

import android.os.Build;
import app.util2.AndroidVersion;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import com.galnono.android.FooApp;
import com.galnono.android.task.BaseTask;

import app.document.DocumentRWUtil;
import app.item.FileItem2;
import app.item.MediaItem;
import app.util2.PathUtils2;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.TypedMap;

import ftpserver.session.CountProgress;

public class CountTask extends BaseTask {
    private static final String TAG = "l";
    /**
     * When false, subfolders are counted as entries of their parent but never listed, so only one
     * level is scanned.
     */
    private boolean recursive = true;
    protected boolean checkMedia = false;
    /**
     * Must be set through setCountByType before task() runs; it enables per-type totals in both
     * the nodes and the progress object.
     */
    protected boolean countByType = false;
    protected List<FolderStats> roots = new ArrayList<>();
    /**
     * A node stays here after being expanded, marked excluded, until the children pushed above it
     * are done and it surfaces to be popped.
     */
    private Stack<FolderStats> pending = new Stack<>();
    /**
     * rootSize and showPercent are set only when the first selected item is a remote path; then
     * each file also adds its size, rounded by FileUtils.roundUpToMultiple against rootSize, to
     * fileSize and diskSize.
     */
    protected long rootSize = 0;
    protected boolean showPercent = false;

    /**
     * Written by onStop and checked at the top of each loop pass in task(), so a stop takes effect
     * before the next node.
     */
    private volatile boolean cancelled = false;

    /**
     * The same object is mutated and passed to onProgress on every update, so listeners see
     * running totals rather than snapshots.
     */
    private CountProgress progress = new CountProgress();
    protected List<FileItem2> selectedItems;

    public CountTask(List<FileItem2> selected) {
        this(selected, true, false);
    }

    public CountTask(List<FileItem2> selected, boolean recursive, boolean checkMedia) {
        super(FooApp.uiCreator);
        setPriority(4);
        this.selectedItems = selected;
        this.checkMedia = checkMedia;
        this.recursive = recursive;

        // Items are pushed in order, so the last selected item is scanned first, while roots keeps
        // the selection order.
        for(FileItem2 item : selected){
            FolderStats fs = new FolderStats();
            fs.path = item.getLocation();
            fs.file=item;
            fs.checked = checkMedia;
            roots.add(fs);
            pending.push(fs);
        }

        // Only the first item is tested; an empty selection leaves showPercent false and rootSize
        // 0.
        if (selected.size() > 0 && PathUtils2.isRemotePath(selected.get(0).getIdentifier())) {
            showPercent = true;
            rootSize = FileUtils.getBlockSize(selected.get(0).getIdentifier());
        }
    }

    /**
     * A file is added to parent's own counters here, and updateCounters then starts from
     * parent.parent so parent is not counted twice. A subfolder becomes a child node that inherits
     * checked. Any exception is printed and only that entry is skipped.
     */
    void visitItem(FolderStats parent, FileItem2 item, boolean checked) {
        try {
            progress.currentPath = item.getIdentifier();
            if (item.isDirectory2()) {
                if (recursive) {
                    FolderStats fs = new FolderStats();
                    fs.path = item.getIdentifier();
                    fs.file=item;
                    fs.checked = checked;
                    fs.parent = parent;
                    parent.children.add(fs);
                } else {
                    parent.dirCount++;
                    updateCounters(parent, true, 0, 0);
                }
            } else {
                parent.fileCount++;
                long size = item.getSize();
                parent.totalSize += size;
                if (showPercent)
                    parent.fileSize += FileUtils.roundUpToMultiple(size, rootSize);

                int type = FileTypes.getTypeCode(item.getIdentifier());
                if (countByType) {
                    FolderStats.addByType(parent, type, size);
                }
                updateCounters(parent, false, size, type);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null for an empty selection, the single root itself for one item, and otherwise a
     * fresh node into which FolderStats.add folds every root.
     */
    public FolderStats getResult() {
        if(roots.size() == 0)
            return null;

        if(roots.size() == 1)
            return roots.get(0);

        FolderStats result = new FolderStats();
        for(FolderStats fs : roots){
            FolderStats.add(result, fs, showPercent);
        }

        return result;
    }

    public void setCountByType(boolean b) {
        countByType = b;
    }

    /**
     * The caller must already have updated parent. For a 10-byte file in folder C under root R,
     * the caller adds it to C and this loop adds it to R only, then progress.totalSize grows by 10
     * once. totalLevel carries the type code from FileTypes.getTypeCode.
     */
    protected void updateCounters(FolderStats parent, boolean isDir, long size, int totalLevel) {
        FolderStats p = parent.parent;
        long fileSize = showPercent ? FileUtils.roundUpToMultiple(size, rootSize) : 0;
        while (p != null) {
            if (isDir) {
                p.dirCount++;
            } else {
                p.totalSize += size;
                p.fileCount++;
                if (showPercent)
                    p.fileSize += fileSize;
                if (countByType)
                    FolderStats.addByType(p, totalLevel, size);
            }

            p = p.parent;
        }

        progress.scannedCount++;
        progress.totalSize += size;
        if (showPercent)
            progress.diskSize += fileSize;

        if(isDir)
            progress.dirCount ++;
        else {
            progress.fileCount ++;
            if(countByType)
                accumulateByType(progress, totalLevel, size);
        }

        onProgress(progress);
    }

    /**
     * Each file lands in exactly one bucket: audio is checked first, then video, then image, and
     * anything else is counted as other.
     */
    private void accumulateByType(CountProgress result, int totalLevel, long size) {
        if(FileTypes.isAudio(totalLevel)){
            result.audioSize += size;
            result.audioCount ++;
        }else if(FileTypes.isVideo(totalLevel)){
            result.videoSize += size;
            result.videoCount ++;
        }else if(FileTypes.isImage(totalLevel)){
            result.imageSize += size;
            result.imageCount ++;
        }else {
            result.otherSize += size;
            result.otherCount ++;
        }
    }

    @Override
    public int getTaskType() {
        return BaseTask.TASK_TYPE_LOCAL_FILE_COUNT;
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
        cancelled = true;
    }

    @Override
    public boolean task() {
        long startTime = System.currentTimeMillis();
        cancelled = false;

        // A local copy, so removing a mount root below affects only this run.
        List<String> ignoredPaths = new ArrayList<>();
        ignoredPaths.addAll(PathUtils2.getIgnoredRoots());

        while(this.pending.size() > 0){
            if(cancelled)
                return false;

            // peek rather than pop: an expanded folder is only popped when it reaches the top
            // again after its children.
            FolderStats cur = this.pending.peek();
            if(cur.excluded){
                this.pending.pop();
                continue;
            }

            boolean checkedMedia = cur.checked;
            // A selected plain file is counted on its own node and marked done, with no listing.
            if (!cur.file.isDirectory2()) {
                // a file: count its size
                cur.excluded = true;

                cur.fileCount++;
                long size = cur.file.getSize();
                cur.totalSize += size;

                if (showPercent)
                    cur.fileSize += FileUtils.roundUpToMultiple(size, rootSize);

                int type = FileTypes.getTypeCode(cur.file.getIdentifier());

                if (countByType) {
                    FolderStats.addByType(cur, type, size);
                }

                updateCounters(cur, false, size, type);

                continue;
            }

            // With media checking on, a folder under a mount root is scanned only while that root
            // is still in ignoredPaths. The root is then removed, so a second folder on the same
            // root is skipped, and checking is switched off for this folder's entries.
            if (checkedMedia) {
                String key = PathUtils2.findMountRoot(cur.file.getIdentifier());
                if (key != null) {
                    if (!ignoredPaths.contains(key)) { // ignore checking sub folder
                        this.pending.pop();
                        continue;
                    }
                    ignoredPaths.remove(key); // remove one time only
                    checkedMedia = false;
                } else {
                    String path = PathUtils2.findMountRoot(cur.file.getIdentifier());
                    if (path != null){
                        checkedMedia = false;
                    }
                }
            }

            // A folder counts itself, so in recursive mode a root folder with two subfolders ends
            // with dirCount 3.
            cur.dirCount ++;
            updateCounters(cur, true, 0, 0);

            List<FileItem2> files = null;

            try {
                // Flagged items are listed only when they were selected directly.
                if (cur.file.isDirectory2() && (!cur.file.isFlagged() || selectedItems.contains(cur.file))) {
                    TypedMap conf = new TypedMap();
                    if(cur.file instanceof MediaItem){
                        conf.putValue("byCountTask", true);
                    }

                    // Under scoped storage, special paths are never listed; files stays null, so
                    // the folder counts itself but contributes no entries.
                    if (!AndroidVersion.isScopedStorage() || !PathUtils2.isSpecialPath(cur.file.getIdentifier())) {
                        if(AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R && PathUtils2.needsDocumentAccess(cur.path) && !DocumentRWUtil.isAuthorizedPath(cur.path)) {
                            cur.excluded = true;
                            continue;
                        }

                        files = cur.file.list(null, conf);
                        for (FileItem2 file : files) {
                            visitItem(cur, file, checkedMedia);
                        }
                    }
                }

            } catch (Exception e) {
                // Any listing failure ends the whole task with false, not just this folder.
                return false;
            }

            if(files == null) {
                cur.excluded = true;
                continue;
            }

            // Children go on top of cur, so they are scanned before cur is popped.
            for (FolderStats child : cur.children) {
                this.pending.push(child);
            }
            cur.excluded = true;
        }

        LogUtil.logDebug(TAG, "#############counter task " + (System.currentTimeMillis() - startTime));

        return true;
    }
}
