/*
 * Computes disk-usage statistics for the selected items on several threads. scanItems seeds the
 * work: each directory becomes a root FolderStats handed to a pool of at most three ItemTask
 * workers, and each file is counted at once. An ItemTask lists its folder, visits every child and
 * submits the folder's children, so work spreads down the tree. Every counter change goes through
 * updateCounters, which queues a DelayedTask on a single-thread executor so updates are applied
 * one at a time in submission order. task() waits on the pendingItems monitor until both pending
 * lists are empty or the task is cancelled.
 */
package app.task;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.item.FileItem2;
import app.item.MediaItem;
import app.item.RemoteException2;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.TypedMap;

public abstract class MultiCountTask extends CountTask {

    private static final String logTag = "m";

    /**
     * Registers its folder in pendingUpdates as soon as it is built, before it is queued, so the
     * wait loop in task() already counts it.
     */
    private class DelayedTask implements Runnable {
        FolderStats item;
        /**
         * Carries the size passed to updateCounters.
         */
        long delay;
        boolean recursive;
        int type;

        public DelayedTask(FolderStats folder, boolean recursive, long size, int type) {
            this.item = folder;
            this.delay = size;
            this.recursive = recursive;
            this.type = type;
            synchronized (pendingUpdates) {
                pendingUpdates.add(item);
            }
        }

        @Override
        public void run() {
            try {
                if (cancelled)
                    return;

                // The finally block runs even when cancelled, so the entry is always removed.
                processItem(item, recursive, delay, type);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                synchronized (pendingUpdates) {
                    pendingUpdates.remove(item);
                }

                // Wakes task() when this was the last outstanding job; notifyAll needs the
                // pendingItems monitor, hence the lock.
                if (pendingUpdates.size() == 0 && pendingItems.size() == 0) {
                    synchronized (pendingItems) {
                        pendingItems.notifyAll();
                    }
                }
            }

        }

    }

    /**
     * Registers its folder in pendingItems when built; the wait loop ends only after each one
     * deregisters.
     */
    private class ItemTask implements Runnable {
        private FolderStats item;

        public ItemTask(FolderStats item) {
            this.item = item;
            synchronized (pendingItems) {
                pendingItems.add(item);
            }
        }

        @Override
        public void run() {
            try {
                if (cancelled)
                    return;

                List<FileItem2> children = null;
                TypedMap args = new TypedMap();
                if (item.file instanceof MediaItem)
                    args.putValue("byCountTask", true);
                args.putValue("byDiskusage", true);
                args.putValue("task", MultiCountTask.this);
                children = item.file.list(null, args);

                for (FileItem2 child : children) {
                    visitItem(item, child, checkMedia);
                    // Each child directory adds one to dirCount and queues a counter update.
                    if (child.isDirectory2()) {
                        item.dirCount++;
                        updateCounters(item, true, 0, 0);
                    }
                }

                // Child folders are submitted before the finally block removes this one, so
                // pendingItems never empties while descendants still wait.
                submitPending(item.children);
            } catch (RemoteException2 e) {
                e.printStackTrace();
            } finally {
                synchronized (pendingItems) {
                    pendingItems.remove(item);
                    if (pendingUpdates.size() == 0 && pendingItems.size() == 0) {
                        pendingItems.notifyAll();
                    }
                }
            }

        }

    }

    private ExecutorService itemExecutor = null;
    private ExecutorService updateExecutor = null;
    /**
     * Folders whose listing is queued or running.
     */
    private List pendingItems;
    /**
     * Folders with a counter update queued or running.
     */
    private List pendingUpdates;

    /**
     * Read by the worker threads without a lock.
     */
    private volatile boolean cancelled;

    /**
     * Replaces the lists from the delegated constructor; both constructors give the lists the same
     * role.
     */
    public MultiCountTask(List selectedItems) {
        this(selectedItems, true, false);
        pendingItems = new ArrayList();
        pendingUpdates = new ArrayList();
    }

    public MultiCountTask(List selectedItems, boolean showPercent,
                          boolean checkMedia) {
        super(selectedItems, showPercent, checkMedia);

        pendingItems = new LinkedList();
        pendingUpdates = new LinkedList();
    }

    private void submitPending(List items) {
        if (cancelled)
            return;

        try {
            FolderStats s;
            for (Object o : items) {
                s = (FolderStats) o;
                // Flagged folders are not descended into.
                if (!s.file.isFlagged()) {
                    itemExecutor.submit(new ItemTask(s));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void scanItems(List items) {
        if (cancelled)
            return;

        try {
            for (Object o : items) {
                FileItem2 item = (FileItem2) o;

                // Flagged directories are skipped entirely, while files are counted whether
                // flagged or not.
                if (item.isDirectory2() && !item.isFlagged()) {
                    // ItemTask's constructor takes the same lock again, which Java monitors allow.
                    synchronized (pendingItems) {
                        FolderStats stats = new FolderStats();
                        stats.path = item.getLocation();

                        stats.file = item;
                        stats.dirCount++;

                        updateCounters(stats, true, 0, 0);

                        roots.add(stats);
                        itemExecutor.submit(new ItemTask(stats));
                    }
                } else if (!item.isDirectory2()) {
                    FolderStats stats = new FolderStats();
                    stats.path = item.getLocation();

                    stats.file = item;
                    stats.checked = this.checkMedia;
                    stats.fileCount++;
                    long size = item.getSize();
                    stats.totalSize += size;

                    // fileSize is kept only when percentages are shown.
                    if (this.showPercent) {
                        stats.fileSize += FileUtils.roundUpToMultiple(size, rootSize);
                    }

                    int type = FileTypes.getTypeCode(stats.file.getIdentifier());
                    if (this.countByType) {
                        FolderStats.addByType(stats, type, size);
                    }

                    updateCounters(stats, false, size, type);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the update thread and applies the inherited counter logic.
     */
    private void processItem(FolderStats folder, boolean recursive, long size, int type) {
        super.updateCounters(folder, recursive, size, type);
    }

    // Counter updates are applied one at a time on the single update thread.
    @Override
    protected void updateCounters(FolderStats folder, boolean recursive, long size, int type) {
        // Building the DelayedTask adds the folder to pendingUpdates before the job is queued.
        updateExecutor.submit(new DelayedTask(folder, recursive, size, type));
    }

    @Override
    public int getTaskType() {
        return TASK_TYPE_DISKUAGE;
    }

    @Override
    protected void onFinished() {
        super.onFinished();
        pendingItems.clear();
        pendingUpdates.clear();
    }

    @Override
    protected void onStop() {
        synchronized (pendingItems) {
            cancelled = true;
            pendingItems.notifyAll();
        }

        itemExecutor.shutdownNow();
        updateExecutor.shutdownNow();
    }

    @Override
    public boolean task() {
        long start = System.currentTimeMillis();
        // Uses one thread per processor, capped at three: 8 processors give 3 threads, 2 give 2.
        int count = Runtime.getRuntime().availableProcessors();

        if (count > 3)
            count = 3;

        updateExecutor = Executors.newSingleThreadExecutor();

        itemExecutor = Executors.newFixedThreadPool(count);
        roots.clear();

        scanItems(selectedItems);

        synchronized (pendingItems) {
            while (!cancelled) {
                if (pendingItems.size() > 0 || pendingUpdates.size() > 0) {
                    try {
                        // The one-second timeout rechecks the lists even if a notify is missed;
                        // each wake logs the update backlog.
                        pendingItems.wait(1000);
                        LogUtil.logError(logTag, "###UpdateRunnable mUpdatePendings size " + pendingUpdates.size());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
        }

        // Lets queued jobs finish; after a cancellation, onStop has already stopped both
        // executors.
        itemExecutor.shutdown();
        updateExecutor.shutdown();

        LogUtil.logError(logTag, "################MultiCountTask finish " + (System.currentTimeMillis() - start));
        // Returns true even when cancelled.
        return true;
    }

}
