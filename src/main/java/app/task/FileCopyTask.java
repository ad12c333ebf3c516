/*
 * Renames the source item to a new name in the same parent directory and reports it to the
 * BaseTask framework as a one-step task. Progress goes out once before and once after the rename.
 * The result code is 0 on success, 5 when the exception's cause is an
 * UnsupportedOperationException, and 10000 for any other exception.
 */
package app.task;

import app.talretro.StringIds;
import app.item.FileItem2;
import app.model.TaskContext;
import ftpserver.session.TransferProgress;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskResult.ErrorResult;

public class FileCopyTask extends BaseTask {
    private FileItem2 sourceItem;
    private String targetPath = null;
    private String sourcePath = null;
    private TransferProgress taskProgress = new TransferProgress();
    public FileCopyTask(FileItem2 source, String name, TaskContext context) {
        super(context);
        sourceItem = source;
        // The target is the parent path that PathUtils2 derives from the source identifier, joined
        // by a slash to the new name, so the item stays in its own directory.
        targetPath = PathUtils2.getParentPath(source.getIdentifier()) + "/" + name;
        taskProgress.readable = false;
        taskProgress.writable = false;
    }

    @Override
    public boolean task() {
        boolean renamed = false;
        try {
            if (sourceItem == null) {
                return false;
            }
           // A total of 1 with doneBytes going from 0 to 1 makes progress a single step: 0 of 1
           // before the rename, 1 of 1 after it.
           taskProgress.totalBytes = 1;

        taskProgress.speed = 1;
        sourcePath = sourceItem.getIdentifier();
        taskProgress.message = sourcePath;
        onProgress(taskProgress);
        
        renamed = sourceItem.rename(targetPath);
        // A false rename returns false without calling setTaskResult, so no result code or error
        // is recorded for that case.
        if (!renamed) {
            return false;
        }

        taskProgress.doneBytes = 1;
        taskProgress.elapsedTime = 1;
        onProgress(taskProgress);
        setTaskResult(0, null);
        return true; 
        } catch (Exception e) { 
            // Only a wrapped UnsupportedOperationException gets code 5; a direct one, with no
            // cause, falls to the generic 10000 branch.
            if (e.getCause() != null && e.getCause() instanceof UnsupportedOperationException ) {
                setTaskResult(5, new ErrorResult(e.getMessage(), e));
            } else {
                //eat all possible exceptions
                e.printStackTrace();
                setTaskResult(10000, new ErrorResult(e.getMessage(), e));
            }
            // If the exception is thrown after a successful rename, for example by the second
            // onProgress call, this returns true while the result still holds the error.
            return renamed;
        }
    }

    @Override
    protected boolean onPause() {
        // Pausing is not supported; false tells the framework the request was not honoured.
        return false;
    }

    @Override
    protected boolean onResume() {
        // Resuming is likewise unsupported and reports false.
        return false;
    }

    @Override
    protected void onStop() {
    }

    @Override
    public int getTaskType() {
        return 4;
    }

    @Override
    public String getRunningTitle() {
        return null;
    }

    @Override
    public String getSuccessTitle() {
        return ResourceUtil.getString(StringIds.task_success);
    }

    @Override
    public String getFailedTitle() {
        return ResourceUtil.getString(StringIds.task_fail);
    }
}
