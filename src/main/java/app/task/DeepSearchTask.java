/*
 * Searches directory trees for entries whose title contains a keyword, ignoring case, using at
 * most three worker threads, and registers one search at a time in the static instance. Each
 * SearchWorker lists one directory, adds matches to the shared matchedResults and queues its
 * unflagged subdirectories through searchDirectories. The shared pendingFiles list holds every
 * directory that is queued but not finished, and it is also the lock and monitor. task() waits on
 * it, passes matches to the listener in batches about once a second, and returns when the list is
 * empty or onStop sets stopRequested.
 */
package app.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.item.FileItem2;
import app.item.RemoteException2;
import app.source.LocalFile;
import app.util2.LogUtil;
import com.galnono.android.FooApp;
import com.galnono.android.task.BaseTask;

public class DeepSearchTask extends BaseTask {
    private static final String TAG = "f";
    private static DeepSearchTask instance;
    private ExecutorService executor = null;
    private String keyword;
    private SearchListener listener;
    private List matchedResults = new ArrayList();
    private List pendingFiles;
    private List rootFiles;
    /**
     * Volatile because onStop sets it from another thread while task() and searchDirectories read
     * it.
     */
    private volatile boolean stopRequested;

    public interface SearchListener {
        void onResults(List list);
    }

    /**
     * Handles a single directory and then removes it from pendingFiles; when that removal empties
     * the list, the waiting task thread is notified.
     */
    private class SearchWorker implements Runnable {
        private FileItem2 file;

        public SearchWorker(FileItem2 fileItem2) {
            this.file = fileItem2;
        }

        @Override
        public void run() {
            try {
                List<FileItem2> listAll = this.file.listAll();
                ArrayList arrayList = new ArrayList();
                ArrayList arrayList2 = new ArrayList();
                for (FileItem2 fileItem2 : listAll) {
                    if (fileItem2 instanceof LocalFile) {
                        ((LocalFile) fileItem2).setDocumentMode(false);
                    }
                    // Compares the lowercased title with the lowercased keyword as a substring, so
                    // keyword "Doc" matches "my_docs.txt".
                    if (fileItem2.getTitle2().toLowerCase().contains(DeepSearchTask.this.keyword.toLowerCase())) {
                        arrayList.add(fileItem2);
                    }
                    if (fileItem2.isDirectory2() && !fileItem2.isFlagged()) {
                        arrayList2.add(fileItem2);
                    }
                }
                // Matches are kept only when a listener is set, so with no listener the shared
                // list stays empty.
                if (arrayList.size() > 0 && DeepSearchTask.this.listener != null) {
                    synchronized (DeepSearchTask.this.matchedResults) {
                        DeepSearchTask.this.matchedResults.addAll(arrayList);
                    }
                }
                // Subdirectories are queued before this directory leaves pendingFiles, so the
                // count cannot drop to zero while part of the tree is still unsearched.
                if (arrayList2.size() > 0) {
                    DeepSearchTask.this.searchDirectories(arrayList2);
                }
            } catch (RemoteException2 e) {
                // Control falls through to the block below after this, so the directory is still
                // removed from pendingFiles.
                e.printStackTrace();
            } catch (Throwable t) {
                // Any other throwable also removes the directory before it is rethrown, so one
                // failing directory cannot leave task() waiting for work that will never finish.
                synchronized (DeepSearchTask.this.pendingFiles) {
                    DeepSearchTask.this.pendingFiles.remove(this.file);
                    if (DeepSearchTask.this.pendingFiles.size() == 0) {
                        DeepSearchTask.this.pendingFiles.notifyAll();
                        LogUtil.logDebug(DeepSearchTask.TAG, "deep search pending size " + DeepSearchTask.this.pendingFiles.size());
                    }
                }
                throw t;
            }
            synchronized (DeepSearchTask.this.pendingFiles) {
                DeepSearchTask.this.pendingFiles.remove(this.file);
                if (DeepSearchTask.this.pendingFiles.size() == 0) {
                    DeepSearchTask.this.pendingFiles.notifyAll();
                    LogUtil.logDebug(DeepSearchTask.TAG, "deep search pending size " + DeepSearchTask.this.pendingFiles.size());
                }
            }
        }
    }

    public DeepSearchTask(List list, String keyword) {
        super(FooApp.uiCreator);
        setPriority(4);
        this.rootFiles = list;
        this.keyword = keyword;
        this.pendingFiles = new ArrayList();
    }

    public static BaseTask getRunning() {
        return instance;
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Stops the registered search and clears the slot at once, without waiting for onFinished.
     */
    public static void stopRunning() {
        BaseTask baseTask = instance;
        if (baseTask != null) {
            baseTask.stop();
            instance = null;
        }
    }

    // queues every unflagged directory of the list for a worker
    private void searchDirectories(List list) {
        // Once stopRequested is set nothing more is queued, so the workers already running finish
        // without adding further directories.
        if (!this.stopRequested) {
            for (FileItem2 fileItem2 : (List<FileItem2>) list) {
                if (fileItem2.isDirectory2() && !fileItem2.isFlagged()) {
                    // Adding the directory and submitting its worker under one lock counts the
                    // entry before the worker can remove it.
                    synchronized (this.pendingFiles) {
                        this.pendingFiles.add(fileItem2);
                        this.executor.submit(new SearchWorker(fileItem2));
                    }
                }
            }
        }
    }

    @Override
    public int getTaskType() {
        return BaseTask.TASK_TYPE_DEEP_SEARCH;
    }

    public void setListener(SearchListener searchListener) {
        this.listener = searchListener;
    }

    @Override
    protected void onFinished() {
        super.onFinished();
        // Frees the slot, so the next task() starts without having to stop anything.
        instance = null;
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
        // Setting the flag and notifying under the pendingFiles lock wakes task() out of its wait
        // so it leaves the loop. shutdownNow then interrupts running workers and drops queued
        // ones.
        synchronized (this.pendingFiles) {
            this.stopRequested = true;
            this.pendingFiles.notifyAll();
        }
        this.executor.shutdownNow();
    }

    @Override
    public boolean task() {
        BaseTask baseTask = instance;
        if (baseTask == null || baseTask.isTaskFinish()) {
            instance = this;
            this.stopRequested = false;
            long currentTimeMillis = System.currentTimeMillis();
            int availableProcessors = Runtime.getRuntime().availableProcessors();
            // Pool size is the processor count capped at three, e.g. 8 cores give 3 threads and 2
            // cores give 2.
            if (availableProcessors > 3) {
                availableProcessors = 3;
            }
            this.executor = Executors.newFixedThreadPool(availableProcessors);
            searchDirectories(this.rootFiles);
            synchronized (this.pendingFiles) {
                while (!this.stopRequested) {
                    if (this.pendingFiles.size() <= 0) {
                        break;
                    }
                    try {
                        // The one-second timeout lets matches reach the listener while workers are
                        // still running, even when no removal wakes the thread.
                        this.pendingFiles.wait(1000);
                        synchronized (this.matchedResults) {
                            // The listener receives the live list, which is cleared as soon as it
                            // returns, so it must copy anything it keeps. It runs on this thread
                            // while the pendingFiles lock is held, so workers finishing during the
                            // callback wait for it.
                            if (this.matchedResults.size() > 0 && this.listener != null) {
                                this.listener.onResults(this.matchedResults);
                                this.matchedResults.clear();
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupted wait is only logged, and the loop keeps going until the
                        // list is empty or a stop is requested.
                        e.printStackTrace();
                    }
                }
            }
            // Delivers matches found after the last wait, including those of a search that was
            // stopped.
            synchronized (this.matchedResults) {
                if (this.matchedResults.size() > 0 && this.listener != null) {
                    this.listener.onResults(this.matchedResults);
                    this.matchedResults.clear();
                }
            }
            // After a normal finish no directory is pending; after a stop, onStop has already shut
            // the pool down.
            this.executor.shutdown();
            LogUtil.logDebug(TAG, "deep search task finish " + (System.currentTimeMillis() - currentTimeMillis) + ", pending size " + this.pendingFiles.size());
            return true;
        }
        // A registered search that has not finished is stopped before this one takes the slot;
        // everything below mirrors the branch above.
        instance.stop();
        instance = this;
        this.stopRequested = false;
        long currentTimeMillis2 = System.currentTimeMillis();
        int availableProcessors2 = Runtime.getRuntime().availableProcessors();
        if (availableProcessors2 > 3) {
            availableProcessors2 = 3;
        }
        this.executor = Executors.newFixedThreadPool(availableProcessors2);
        searchDirectories(this.rootFiles);
        synchronized (this.pendingFiles) {
            while (!this.stopRequested) {
                if (this.pendingFiles.size() <= 0) {
                    break;
                }
                try {
                    this.pendingFiles.wait(1000);
                    synchronized (this.matchedResults) {
                        if (this.matchedResults.size() > 0 && this.listener != null) {
                            this.listener.onResults(this.matchedResults);
                            this.matchedResults.clear();
                        }
                    }
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
        }
        synchronized (this.matchedResults) {
            if (this.matchedResults.size() > 0 && this.listener != null) {
                this.listener.onResults(this.matchedResults);
                this.matchedResults.clear();
            }
        }
        this.executor.shutdown();
        LogUtil.logDebug(TAG, "deep search task finish " + (System.currentTimeMillis() - currentTimeMillis2) + ", pending size " + this.pendingFiles.size());
        return true;
    }
}
