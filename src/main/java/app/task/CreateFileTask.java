/*
 * Creates one file or directory at a path built from a parent directory and a name, run as a
 * background task with a progress dialog built on first use. task() first asks the cache whether
 * the target already exists; if it does, the task fails and stores a message that getFailedTitle
 * later returns. Otherwise directories go through reload() and files through loadMetadata(), and
 * that call's result is the task result.
 */
package app.task;

import app.dialogs.TaskProgressDialog;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.item.RemoteException2;
import app.model.TaskContext;
import app.util2.ResourceUtil;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskResult;

public class CreateFileTask extends BaseTask {
    private String failedMessage = null;
    private boolean isDirectory = false;
    private String name = null;
    private String parentDir;
    private TaskProgressDialog progressDialog = null;
    private String targetPath = null;

    public CreateFileTask(String parentDir, String name, boolean isDirectory, TaskContext configManager) {
        super(configManager);
        this.parentDir = parentDir;
        // Adds the separator only when it is missing, so parent "/sdcard" or "/sdcard/" with name
        // "a.txt" both give "/sdcard/a.txt".
        if (!parentDir.endsWith("/")) {
            this.parentDir += "/";
        }
        this.targetPath = this.parentDir + name;
        this.name = name;
        this.isDirectory = isDirectory;
    }

    @Override
    public void createProgressDialog() {
        // Builds the dialog once; showProgressDialog calls this first, so later calls reuse the
        // same instance.
        if (this.progressDialog == null) {
            this.progressDialog = new TaskProgressDialog(this, getUiCreator());
        }
    }

    @Override
    public String getFailedTitle() {
        String message = this.failedMessage;
        // Stays null until task() finds the target already present, so until then the base class
        // title is used.
        return message != null ? message : super.getFailedTitle();
    }

    @Override
    public String getRunningTitle() {
        return ResourceUtil.getString(StringIds.msg_waiting);
    }

    @Override
    public int getTaskType() {
        return BaseTask.TASK_TYPE_CREATE;
    }

    @Override
    public void hideProgressDialog() {
        TaskProgressDialog taskProgressDialog = this.progressDialog;
        if (taskProgressDialog != null) {
            taskProgressDialog.hide();
        }
    }

    @Override
    public boolean isProgressDialogShown() {
        TaskProgressDialog taskProgressDialog = this.progressDialog;
        return taskProgressDialog != null && taskProgressDialog.isShowing();
    }

    @Override
    protected void onFinished() {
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
    }

    @Override
    public void showProgressDialog(boolean requestFocus) {
        createProgressDialog();
        this.progressDialog.requestRefresh(requestFocus);
    }

    @Override
    public boolean task() {
        FileItem2 create = FileItem2.create(this.targetPath);
        try {
            // A cache hit means the name is already taken, so nothing is created and the task
            // fails.
            if (create.loadFromCache()) {
                this.failedMessage = ResourceUtil.getString(StringIds.operation_fail_file_exist);
                return false;
            } else if (this.isDirectory) {
                return create.reload();
            } else {
                return create.loadMetadata();
            }
        } catch (RemoteException2 e) {
            // A failure caused by UnsupportedOperationException gets code 5 and no stack trace;
            // any other failure, including one with no cause at all, gets code 10000.
            if (e.getCause() == null || !(e.getCause() instanceof UnsupportedOperationException)) {
                e.printStackTrace();
                setTaskResult(10000, new TaskResult.ErrorResult(e.getMessage(), e));
            } else {
                setTaskResult(5, new TaskResult.ErrorResult(e.getMessage(), e));
            }
            return false;
        }
    }
}
