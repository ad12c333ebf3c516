/*
 * Compresses a list of files into the archive at path through a native call. The task reports
 * progress to the framework and polls a stop flag through the native progress callback. The
 * progress dialog is created lazily, the first time it is shown. When the native call fails on
 * Android 11 or later for a path under /Android/data/, a permission-denied title replaces the
 * generic failure title.
 */
package task.archive;

import android.os.Build;
import app.util2.AndroidVersion;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskProgress;
import com.galnono.android.utils.NativeUtils;

import java.util.List;

import app.dialogs.TaskProgressDialog;
import app.talretro.StringIds;
import app.model.TaskContext;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;

public class CompressTask extends BaseTask {

    List files = null;
    /**
     * Holds 0 until onStop sets it to 1. It is returned from every progress callback so the native
     * side can see the stop request.
     */
    int stopped = 0;
    String path;
    String destDir;
    /**
     * A single progress object is reused for every callback.
     */
    private TaskProgress progress = new TaskProgress();
    private TaskProgressDialog progressDialog = null;

    public CompressTask(String path, List files, String destDir, TaskContext t) {
        super(t);

        this.files = files;
        this.path = path;
        this.destDir = destDir;
    }

    @Override
    protected void createProgressDialog() {
        if (progressDialog == null && isProgressDialogEnable()) {
            progressDialog = new TaskProgressDialog(this, getUiCreator());
        }
    }

    public String getArchivePath() {
        return path;
    }

    @Override
    public String getFailedTitle() {
        // A title stored by task() after a denied write takes precedence over the generic compress
        // failure title.
        String s = taskFailedTitle;
        if (s != null)
            return s;
        return ResourceUtil.getString(StringIds.task_fail) + " (" + ResourceUtil.getString(StringIds.compress) + ")";
    }

    @Override
    public String getRunningTitle() {
        return ResourceUtil.getString(StringIds.compressing);
    }

    @Override
    public String getSuccessTitle() {
        return ResourceUtil.getString(StringIds.task_success) + " (" + ResourceUtil.getString(StringIds.compress) + ")";
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = 1;
    }

    @Override
    public void showProgressDialog(boolean requsetFocus) {
        if (isProgressDialogEnable()) {
            // The dialog is created on demand before its refresh is requested.
            createProgressDialog();
            progressDialog.requestRefresh(requsetFocus);
        }
    }

    @Override
    protected boolean task() {
        // The native side reports the current count and speed; they are stored as-is in the shared
        // progress object before it is passed to onProgress.
        int ret = NativeUtils.compressFiles(path, destDir, files, new NativeUtils.CompressProgressCallback() {
            @Override
            public int onCompressProgress(long currentNum, long speed) {
                progress.speed = speed;
                progress.elapsedTime = currentNum;
                onProgress(progress);
                return stopped;
            }
        });
        // A negative native result means failure, and the task returns false in every such case.
        if (ret < 0) {
            // writing into another app's data folder is not allowed from API level 30 on
            if (path != null && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R) {
                // Only paths under another app's data folder get the permission-denied title;
                // other failures keep the generic one.
                if (path.contains("/Android/data/")) {
                    taskFailedTitle = ResourceUtil.getString(StringIds.permission_denied);
                }
            }

            return false;
        }

        return true;
    }

}
