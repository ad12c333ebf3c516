package app.task;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import app.dialogs.TaskProgressDialog;

import app.util2.PathUtils2;
import app.util2.ResourceUtil;

import app.media.FileScanner;

import app.talretro.StringIds;

import app.item.DeleteCallback;
import app.item.FileItem2;
import app.item.RemoteException2;

import app.model.TaskContext;

import ftpserver.session.TransferProgress;

import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskResult;

/**
 * Runs delete3 on every item, counts finished items and bytes through an TransferProgress, and records
 * the processed paths so the media store can be refreshed afterwards.
 */
public class DeleteTask extends BaseTask {

    protected List<FileItem2> items = new LinkedList<FileItem2>();
    protected boolean resume = false;
    public List<String> filePaths = new ArrayList<>();
    public List<String> dirPaths = new ArrayList<>();

    private List<String> excludePaths = null;

    private TaskProgressDialog progressDialog = null;
    private boolean ready = false;

    Set<String> ignoredPaths = null;

    private boolean needMediaUpdate = false;
    private boolean finished = false;

    private TransferProgress progress = new TransferProgress();

    /**
     * A null item list is treated as empty. Exclude paths are stored without a trailing slash so
     * accept() can compare them directly. For example, "/sdcard/x/" is stored as "/sdcard/x".
     */
    public DeleteTask(List<FileItem2> items, List<String> excludePaths, boolean resume, TaskContext taskContext) {
        super(taskContext);
        if(items == null)
            items = new ArrayList<>();
        this.items.addAll(items);
        this.resume = resume;

        if(excludePaths != null && excludePaths.size() > 0) {
            this.excludePaths = new ArrayList<>();
            for(String path : excludePaths) {
                if(path.endsWith("/"))
                    this.excludePaths.add(path.substring(0, path.length()-1));
                else
                    this.excludePaths.add(path);
            }
        }

        // Only the first item decides whether the task is remote. An empty list counts as local.
        boolean isRemote = items.size() > 0 ? PathUtils2.isRemotePath(items.get(0).getLocation()) : false;
        progress.progress = 2;
        progress.writable = false;
        progress.readable = !isRemote;
    }

    /**
     * Remote identifiers skip counting and report success. Otherwise a CountTask runs, and on
     * failure its result code and data become this task's result. On success totalBytes holds dirs
     * plus files and speed holds bytes. For example, 3 dirs, 10 files and 4096 bytes give
     * totalBytes 13 and speed 4096.
     */
    private boolean countItems() {
        if(items.size() > 0 && PathUtils2.isRemotePath(items.get(0).getIdentifier())) {
            return true;
        }

        CountTask countTask = new CountTask(items);
        countTask.start(false);

        if (!countTask.isSucceed()) {
            TaskResult taskResult = countTask.getTaskResult();
            setTaskResult(taskResult.code, taskResult.data);
            return false;
        }

        resetCurrentTask();

        FolderStats fs = countTask.getResult();
        progress.totalBytes = fs.dirCount + fs.fileCount;
        progress.speed = fs.totalSize;
        // The readable flag is only raised once there is a non-zero size to report.
        if(progress.speed > 0)
            progress.readable = true;

        return true;
    }

    @Override
    public void createProgressDialog() {
        if (progressDialog == null && isProgressDialogEnable()) {
            progressDialog = new TaskProgressDialog(this, getUiCreator());
            progressDialog.setTextMode(true);
        }
    }

    protected void updateMediaStore() {
        FileScanner.scan(filePaths, null);
        if (dirPaths.size() > 0) {
            FileScanner.scan(null, dirPaths);
        }
    }

    @Override
    public String getFailedTitle() {
        return ResourceUtil.getString(StringIds.action_delete) + "-" + ResourceUtil.getString(StringIds.task_fail);
    }

    @Override
    public String getRunningTitle() {
        return ResourceUtil.getString(StringIds.action_delete) + ResourceUtil.getString(StringIds.action_etc);
    }

    @Override
    public String getSuccessTitle() {
        return ResourceUtil.getString(StringIds.action_delete) + "-" + ResourceUtil.getString(StringIds.task_success);
    }

    @Override
    public int getTaskType() {
        return BaseTask.TASK_TYPE_DELETE;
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
    protected void onFinished() {
        finished = true;
    }

    @Override
    protected boolean onPause() {
        return false;
    }

    @Override
    protected void onPostExecute() {
        if (needMediaUpdate)
            updateMediaStore();
    }

    @Override
    protected boolean onResume() {
        return false;
    }

    @Override
    protected void onStop() {
        finished = true;
    }

    @Override
    public void showProgressDialog(boolean enable) {

        if (isProgressDialogEnable()) {
            createProgressDialog();
            progressDialog.requestRefresh(enable);
        }
    }

    private DeleteCallback scanListener = new DeleteCallback() {

        @Override
        public boolean accept(String path) {
            // A path is rejected when it equals an exclude path (case ignored), is an ancestor of
            // one, or lies inside one. With exclude "/a/b", the paths "/a", "/a/b" and "/a/b/c"
            // are rejected, but "/a/bc" passes because the next char is not '/'.
            if(excludePaths != null && excludePaths.size() > 0){
                if(path.endsWith("/"))
                    path = path.substring(0, path.length() - 1);
                for(int i = 0; i < excludePaths.size(); i++){
                    String exPath = excludePaths.get(i);
                    if(path.equalsIgnoreCase(exPath))
                        return false;
                    // If exPath started with path and had the same length, the two would be equal
                    // and the check above would already have returned, so charAt stays in bounds.
                    if(exPath.startsWith(path) && exPath.charAt(path.length()) == '/') {
                        return false;
                    }
                    if(path.startsWith(exPath) && path.charAt(exPath.length()) == '/'){
                        return false;
                    }
                }
            }

            return true;
        }

        @Override
        public boolean isAborted() {
            // Reports true whenever exclude paths exist. task() uses this to decide whether
            // recorded paths must pass accept().
            return excludePaths != null && excludePaths.size() > 0;
        }

        @Override
        public void onDeleted(FileItem2 item) {
            progress.message = item.getTitle2();
            progress.doneBytes++;
            progress.elapsedTime += item.getSize();
        }

    };

    @Override
    public boolean task() {
        finished = false;

        boolean succ = true;
        try {
            // A fresh run clears both flags; a resumed run keeps them.
            if(!resume) {
                progress.readable = false;
                progress.writable = false;
            }

            // Counting runs only on resume when both totals are -1. Zeroing them first means a
            // later pass skips the count.
            if(progress.totalBytes == -1 && progress.speed == -1 && resume) {
                progress.totalBytes = 0;
                progress.speed = 0;

                if(!countItems())
                    return false;
            }

            // A stop may have arrived while counting.
            if(finished) {
                return false;
            }

            onProgress(progress);

            // This polls every 500 ms and emits progress only when doneBytes changed and the
            // status is 1. It ends once onFinished or onStop sets finished.
            if(hasProgressListener()) {

                new Thread() {
                    long last = 0;
                    int delay = 500;

                    @Override
                    public void run() {
                        while(!finished) {
                            try {
                                Thread.sleep(delay);
                            }catch (Exception e){}

                            if(last == progress.doneBytes)
                                continue;

                            last = progress.doneBytes;
                            if(getTaskStatus() == 1)
                                onProgress(progress);
                        }
                    }
                }.start();
            }


            // Only the first item decides this. An empty list throws here and ends in the generic
            // catch with code 10000.
            needMediaUpdate = !PathUtils2.isRemotePath(items.get(0).getIdentifier());
            for (FileItem2 item : items) {
                // When media update is needed, items not loaded from cache are not deleted but
                // still count as success.
                if(needMediaUpdate && !item.loadFromCache()){
                    succ = true;
                }else {
                    succ = item.delete3(scanListener);
                }
                // The first failure stops the loop, and later items are left untouched.
                if (!succ)
                    break;

                if (scanListener == null || !scanListener.isAborted() || scanListener.accept(item.getIdentifier())) {
                    if (!item.isDirectory2()) {
                        filePaths.add(item.getIdentifier());
                    } else {
                        dirPaths.add(item.getIdentifier());
                    }
                }

                // A stop takes effect between items, not inside delete3.
                if (finished)
                    return false;
            }
        } catch (Exception e) {
            // A remote error (thrown unchecked by the items) with an UnsupportedOperationException
            // cause maps to code 5; every other error maps to 10000.
            if(e instanceof RemoteException2 && e.getCause() instanceof UnsupportedOperationException)
                setTaskResult(5, new TaskResult.ErrorResult(e.getMessage(), e));
            else
                setTaskResult(10000, new TaskResult.ErrorResult(e.getMessage(), e));
            succ = false;
        }

        return succ;
    }

}
