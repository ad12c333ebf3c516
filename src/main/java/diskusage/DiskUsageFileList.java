/*
 * Lists a directory's entries with each one's share of disk use. When a directory without cached
 * stats is loaded, loadStats runs a MultiCountTask over it behind a progress dialog. The resulting
 * FolderStats tree is indexed into statsCache by path, and each child is tagged with its stats or
 * size, the usage array and its parent. The view binder reads those extras to draw a bar scaled to
 * 10000, a percent and counts. Copy, move and delete events patch the cached totals up the parent
 * chain instead of rescanning. Back press stops any running scan.
 */
package diskusage;

import app.util2.AndroidVersion;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.modules.filemgr.FileDetailViewHolder;
import com.galnono.android.modules.filemgr.FileViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.widget.PreviewWidget;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskProgress;

import app.browser.BrowserView;
import app.browser.FileListPresenter;
import app.browser.ItemViewFactory;
import app.dialogs.TaskProgressDialog;
import app.document.DocumentRWUtil;
import app.grouping.Grouper;
import app.talretro.StringIds;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.task.CountTask;
import app.task.FolderStats;
import app.task.MultiCountTask;
import app.util2.PathUtils2;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import app.view.ExitListener;
import ftpserver.session.CountProgress;
import sort.BaseComparator;
import sort.FolderFirstDateComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DiskUsageFileList extends PreviewWidget {
    /**
     * Maps a path to the directory item loaded for it, so navigateTo can reopen a directory
     * without loading it again.
     */
    private HashMap resultCache = new HashMap();
    /**
     * Maps a path to FolderStats, filled by indexByPath after each scan. Parent walks look up
     * normalized parent paths here and stop at the first miss.
     */
    private HashMap statsCache = new HashMap();
    /**
     * loadStats adds a task before start and removes it afterwards, while onBackPressed walks the
     * list. Both sides lock the list itself.
     */
    private ArrayList runningTasks = new ArrayList();
    private ExitListener finishCallback;
    /**
     * Total size of the last scanned root. From API 30 on, every share is measured against it.
     */
    private long totalCount = 0;
    /**
     * Storage usage pair: index 0 caps the scan progress and index 1 is the share total below API
     * 30. Children hold this same array instance, so writing its elements in place updates what
     * they see.
     */
    private long[] dirUsage;
    static String parentKey = "P";
    static String sizeKey = "S";

    public DiskUsageFileList(Context context) {
        super(context);
        previewUI.setShowMediaFilesSize(true);
        setDataListener(new ItemViewFactory.ViewHolderBinder() {
            @Override
            public void bind(BaseViewHolder holder, Object data) {
                // Holders are cast to FileViewHolder and data to FileItem2, so the list must
                // supply only those types.
                bindItem((FileViewHolder) holder, (FileItem2) data);
            }

            public void bindItem(FileViewHolder holder, FileItem2 item) {
                FolderStats stats = (FolderStats) item.getExtra("dir_stat_count");
                bindStats(holder, stats, item);
            }
        });
    }

    /**
     * Appends the cached stats for each path to stats.children, under a lock on that list. Paths
     * with no cache entry are skipped.
     */
    private void addChildStats(FolderStats stats, List paths) {
        if (stats == null) {
            return;
        }
        synchronized (stats.children) {
            Iterator iterator = paths.iterator();
            while (iterator.hasNext()) {
                String path = (String) iterator.next();
                FolderStats cached = (FolderStats) statsCache.get(path);
                if (cached != null) {
                    stats.children.add(cached);
                }
            }
        }
    }

    /**
     * Adds delta to stats and then to each cached ancestor in turn. For example, adding 5 MB at
     * a/b/c also adds it to a/b and a, stopping at the first parent path not found in statsCache.
     */
    private void addToParents(FolderStats stats, FolderStats delta) {
        if (stats == null) {
            return;
        }
        FolderStats.add(stats, delta, true);
        String parentPath = PathUtils2.normalizePath(PathUtils2.getParentPath(stats.path));
        addToParents((FolderStats) statsCache.get(parentPath), delta);
    }

    /**
     * Drops the children whose path is in paths, using an explicit iterator so removal during the
     * walk is allowed.
     */
    private void removeStats(FolderStats stats, List paths) {
        if (stats == null) {
            return;
        }
        synchronized (stats.children) {
            Iterator iterator = stats.children.iterator();
            while (iterator.hasNext()) {
                if (paths.contains(((FolderStats) iterator.next()).path)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Linear search by exact path. Returns null when nothing matches, which bindStats later shows
     * as N/A.
     */
    private FolderStats findStat(String path, List statsList) {
        Iterator iterator = statsList.iterator();
        while (iterator.hasNext()) {
            FolderStats stats = (FolderStats) iterator.next();
            if (stats.path.equals(path)) {
                return stats;
            }
        }
        return null;
    }

    /**
     * Mirror of addToParents: subtracts delta from stats and every cached ancestor.
     */
    private void subtractFromParents(FolderStats stats, FolderStats delta) {
        if (stats == null) {
            return;
        }
        FolderStats.subtract(stats, delta, true);
        String parentPath = PathUtils2.normalizePath(PathUtils2.getParentPath(stats.path));
        subtractFromParents((FolderStats) statsCache.get(parentPath), delta);
    }

    private void bindStats(FileViewHolder holder, FolderStats stats, FileItem2 item) {
        holder.rateText.setVisibility(View.VISIBLE);
        // A directory with no stats was never counted, so every figure shows N/A and the bar is
        // hidden.
        if (item.isDirectory2() && stats == null) {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.rateText.setText("N/A");
            if (holder instanceof FileDetailViewHolder) {
                FileDetailViewHolder detailHolder = (FileDetailViewHolder) holder;
                detailHolder.countText.setText("N/A");
                detailHolder.sizeText.setText("N/A");
            }
            return;
        }

        long size = item.isDirectory2() ? stats.totalSize : item.getSize();
        holder.progressBar.setVisibility(View.VISIBLE);
        // A max of 10000 gives hundredths of a percent. For example, size 250 against total 1000
        // gives a ratio of 0.25 and progress 2500.
        holder.progressBar.setMax(10000);

        // The item's usage array; index 1 is the denominator below API 30.
        long[] dus = (long[]) item.getExtra("dir_stat_dus");
        long total = dus[1];
        // From API 30 on, the share is measured against the scanned total
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R) {
            total = totalCount;
        }
        float ratio = (float) size / total;
        holder.progressBar.setProgress((int) (10000.0f * ratio));
        holder.rateText.setText(FileUtils.formatPercentText(size, total));
        if (holder instanceof FileDetailViewHolder) {
            // Directories show counts as dirs|files, for example 3|12. Files get null.
            String countText = item.isDirectory2() ? stats.dirCount + "|" + stats.fileCount : null;
            FileDetailViewHolder detailHolder = (FileDetailViewHolder) holder;
            detailHolder.countText.setText(countText);
            detailHolder.sizeText.setText(FileUtils.formatSize(size));
        }
    }

    @Override
    protected BrowserView createFileLoader() {
        BrowserView dataProvider = super.createFileLoader();
        // The disk-usage list never shows hidden files.
        if (dataProvider instanceof FileListPresenter) {
            ((FileListPresenter) dataProvider).setShowHiddenFiles(false);
        }
        return dataProvider;
    }

    /**
     * Back press is consumed only when a running scan was stopped. Otherwise it falls through to
     * the default.
     */
    @Override
    public boolean onBackPressed() {
        boolean cancelled = false;
        synchronized (runningTasks) {
            Iterator iterator = runningTasks.iterator();
            while (iterator.hasNext()) {
                CountTask task = (CountTask) iterator.next();
                // Only running tasks are stopped and count as cancelled; the others are
                // simply dropped from the list.
                if (task.getTaskStatus() == BaseTask.TASK_STATUS_RUNNING) {
                    task.stop();
                    cancelled = true;
                }
            }
            // Finished tasks are dropped as well, so the list is empty after any back press.
            runningTasks.clear();
        }

        if (cancelled) {
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void navigateTo(String path) {
        // A directory loaded before is handed to openItem directly, keeping its stats instead of
        // loading afresh.
        if (resultCache.get(path) != null) {
            openItem((FileItem2) resultCache.get(path));
        } else {
            super.navigateTo(path);
        }
    }

    @Override
    public void onAppEvent(int event, TypedMap args) {
        // Both events add the sources to the destination's totals. Only 106 also subtracts them
        // from their old parent and detaches their stats there.
        if (event == 106 || event == 105) {
            try {
                String parentPath = args.getStringOr("parent_path", null);
                FileItem2 destination = (FileItem2) args.get("copy_move_dest");
                List sources = (List) args.get("copy_move_src");
                // Sums every source: directories add their whole FolderStats, files add the size
                // stored under sizeKey to their type bucket, the total and the file count.
                FolderStats aggregate = new FolderStats();
                ArrayList dirPaths = new ArrayList();
                Iterator iterator = sources.iterator();
                while (iterator.hasNext()) {
                    FileItem2 item = (FileItem2) iterator.next();
                    if (item.isDirectory2()) {
                        FolderStats stats = (FolderStats) item.getExtra("dir_stat_count");
                        FolderStats.add(aggregate, stats, true);
                        dirPaths.add(item.getLocation());
                    } else {
                        FolderStats.addByType(aggregate, FileTypes.getTypeCode(item.getIdentifier()), (Long) item.getExtra(sizeKey));
                        aggregate.totalSize += (Long) item.getExtra(sizeKey);
                        ++aggregate.fileCount;
                    }
                }

                // The destination is patched only when it was indexed by a scan. Moved or copied
                // directories are also attached as its children.
                FolderStats destinationStats = (FolderStats) statsCache.get(destination.getLocation());
                if (destinationStats != null) {
                    addToParents(destinationStats, aggregate);
                    addChildStats(destinationStats, dirPaths);
                }

                if (event == 106) {
                    FolderStats parentStats = (FolderStats) statsCache.get(parentPath);
                    subtractFromParents(parentStats, aggregate);
                    FolderStats parentStatsAgain = (FolderStats) statsCache.get(parentPath);
                    removeStats(parentStatsAgain, dirPaths);
                }

                // Re-reads storage usage for the current path into the shared array, so items
                // already bound see the new figures.
                long[] usage = FileUtils.getStorageUsage(new File(PathUtils2.getRelativePath(getCurrentPath2())));
                dirUsage[0] = usage[0];
                dirUsage[1] = usage[1];
            } catch (Exception e) {
                LogUtil.logErrorThrowable("DiskUsageViewWrapper", "onMove/onCopy", e);
            }
        }
        super.onAppEvent(event, args);
    }

    /**
     * Builds the same aggregate as for copy and move, subtracts it from path and its ancestors,
     * and detaches removed directories' stats.
     */
    @Override
    public void onFilesRemoved(String path, List items) {
        try {
            FolderStats aggregate = new FolderStats();
            ArrayList dirPaths = new ArrayList();
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                FileItem2 item = (FileItem2) iterator.next();
                if (item.isDirectory2()) {
                    FolderStats stats = (FolderStats) item.getExtra("dir_stat_count");
                    FolderStats.add(aggregate, stats, true);
                    dirPaths.add(item.getLocation());
                } else {
                    FolderStats.addByType(aggregate, FileTypes.getTypeCode(item.getIdentifier()), (Long) item.getExtra(sizeKey));
                    aggregate.totalSize += (Long) item.getExtra(sizeKey);
                    ++aggregate.fileCount;
                }
            }

            FolderStats parentStats = (FolderStats) statsCache.get(path);
            subtractFromParents(parentStats, aggregate);
            FolderStats parentStats2 = (FolderStats) statsCache.get(path);
            removeStats(parentStats2, dirPaths);

            long[] usage = FileUtils.getStorageUsage(new File(PathUtils2.getRelativePath(getCurrentPath2())));
            dirUsage[0] = usage[0];
            dirUsage[1] = usage[1];
        } catch (Exception e) {
            LogUtil.logErrorThrowable("DiskUsageViewWrapper", "onDeleted()", e);
        }
        super.onFilesRemoved(path, items);
    }

    @Override
    protected void onDirectoryLoaded(String path, ExtraItem dirItem, List items, boolean fromCache) {
        // super.onDirectoryLoaded runs only at the end of loadStats. A failed scan returns before
        // reaching it.
        loadStats(path, (FileItem2) dirItem, items, fromCache);
    }

    protected void loadStats(String path, FileItem2 dirItem, List children, boolean fromCache) {
        FolderStats stats;
        // Stats already attached to the directory item are reused together with their usage array,
        // with no scan.
        FolderStats cached = (FolderStats) dirItem.getExtra("dir_stat_count");
        if (cached != null) {
            stats = cached;
            dirUsage = (long[]) dirItem.getExtra("dir_stat_dus");
        } else {
            dirUsage = FileUtils.getStorageUsage(new File(path));
            // statsCache holds every path indexed by earlier scans, so a path already covered
            // takes the else branch and skips the count task.
            if (!statsCache.containsKey(path)) {
                List targets = new ArrayList();
                targets.add(dirItem);
                final MultiCountTask task = new MultiCountTask(targets) {
                    @Override
                    public String getRunningTitle() {
                        return ResourceUtil.getString(StringIds.disk_usage);
                    }

                    @Override
                    public boolean supportHide() {
                        return false;
                    }
                };
                // Counting by type fills the per-type buckets that addByType and subtract later
                // adjust.
                task.setCountByType(true);
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is created on the main handler, while the count runs where
                        // loadStats was called.
                        TaskProgressDialog dlg = new TaskProgressDialog(context, task, FloatWindowManager.getUICreatorOf(getContentView())) {
                            @Override
                            public void dismiss(boolean refresh) {
                                super.dismiss(refresh);
                                DocumentRWUtil.cancelActiveTask();
                            }

                            @Override
                            protected void updateFromTask(TaskProgress progress) {
                                CountProgress p = (CountProgress) progress;
                                long total = dirUsage[0];
                                // A non-positive storage total leaves the progress unchanged.
                                if (total <= 0L) {
                                    return;
                                }
                                // Never report more than the storage total
                                long size = p.totalSize;
                                // Caps the reported size at the storage total. For example, 1200
                                // counted against 1000 is sent as 1000.
                                if (size > total) {
                                    size = total;
                                }
                                sendProgress(size, total, true, progress.message, -1L, -1L, progress.currentFile);
                            }
                        };
                        dlg.setTextMode(true);
                        // The argument is false only when path is a root path.
                        dlg.requestRefresh(!PathUtils2.isRootPath(path));
                    }
                });

                synchronized (runningTasks) {
                    runningTasks.add(task);
                }
                // The code reads isSucceed right after start, so the count is treated as complete
                // when start returns.
                task.start(false, false);
                synchronized (runningTasks) {
                    runningTasks.remove(task);
                }

                if (!task.isSucceed()) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If no running scan consumed the back press, finishCallback fires
                            // once and is then cleared.
                            if (!onBackPressed() && finishCallback != null) {
                                finishCallback.onExit();
                                finishCallback = null;
                            }
                        }
                    });
                    return;
                }

                stats = task.getResult();
                totalCount = stats.totalSize;
                // Indexes the root and every nested FolderStats into statsCache, which later
                // parent walks and cache hits rely on.
                FolderStats.indexByPath(statsCache, stats);
                dirItem.putExtra("dir_stat_count", stats);
                dirItem.putExtra("dir_stat_dus", dirUsage);
            } else {
                stats = (FolderStats) statsCache.get(path);
            }
        }

        for (FileItem2 child : (List<FileItem2>) children) {
            FileItem2 childItem = child;
            if (childItem.isDirectory2()) {
                // Subdirectories get their own stats from the parent's children, or null when none
                // matched.
                childItem.putExtra("dir_stat_count", findStat(childItem.getLocation(), stats.children));
            } else {
                // Stores the file size under sizeKey, which aggregation and sorting read back.
                childItem.putExtra(sizeKey, childItem.getSize());
            }
            // Every child shares the directory's usage array and a link to the directory item.
            childItem.putExtra("dir_stat_dus", dirUsage);
            childItem.putExtra(parentKey, dirItem);
        }

        resultCache.put(path, dirItem);
        super.onDirectoryLoaded(path, dirItem, children, fromCache);
    }

    public void setFinishCallback(ExitListener callback) {
        finishCallback = callback;
    }

    @Override
    public void setComparator(BaseComparator comparator, boolean reverse) {
        if (comparator instanceof FolderFirstDateComparator) {
            // A folder-first date sort is replaced by the size sort, keeping its ascending flag.
            comparator = new DiskUsageComparator(comparator.isAscending());
        }
        super.setComparator(comparator, reverse);
    }

    /**
     * Orders directories before files, then by size within each kind.
     */
    public class DiskUsageComparator extends BaseComparator {
        public DiskUsageComparator(boolean ascending) {
            super(ascending);
        }

        @Override
        public int compare(Object a, Object b) {
            return compareItems((FileItem2) a, (FileItem2) b);
        }

        @Override
        public Grouper createGrouper() {
            // Returning null gives no grouping for this sort.
            return null;
        }

        public int compareItems(FileItem2 a, FileItem2 b) {
            String aLabel = getSortText(a);
            String bLabel = getSortText(b);
            boolean aDir = a.isDirectory2();
            boolean bDir = b.isDirectory2();
            if (aDir && bDir) {
                FolderStats aStats = (FolderStats) a.getExtra("dir_stat_count");
                FolderStats bStats = (FolderStats) b.getExtra("dir_stat_count");
                // Directories without stats count as size 0 and tie on label.
                long aTotal = aStats == null ? 0L : aStats.totalSize;
                long bTotal = bStats == null ? 0L : bStats.totalSize;
                if (aTotal == bTotal) {
                    return compareNullable(aLabel, bLabel, 1);
                } else if (aTotal > bTotal) {
                    // Larger wins by the sign of direction. For example, with direction 1, 10 MB
                    // against 5 MB returns 1.
                    return direction;
                } else {
                    return direction * -1;
                }
            } else if (!aDir && !bDir) {
                long aSize;
                // Uses the size stored by loadStats when present and falls back to getSize.
                if (a.getExtra(DiskUsageFileList.sizeKey) instanceof Long) {
                    aSize = (Long) a.getExtra(DiskUsageFileList.sizeKey);
                } else {
                    aSize = a.getSize();
                }

                long bSize;
                if (b.getExtra(DiskUsageFileList.sizeKey) instanceof Long) {
                    bSize = (Long) b.getExtra(DiskUsageFileList.sizeKey);
                } else {
                    bSize = b.getSize();
                }

                if (aSize == bSize) {
                    return compareStrings(aLabel, bLabel);
                } else if (aSize > bSize) {
                    return direction;
                } else {
                    return direction * -1;
                }
            } else if (!aDir && bDir) {
                // Directories stay ahead of files whichever way direction points, because this
                // branch ignores it.
                return 1;
            } else {
                return -1;
            }
        }
    }
}
