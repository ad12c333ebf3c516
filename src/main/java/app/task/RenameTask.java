/*
 * Renames the files in one list to the names at the same index in a second list, in order,
 * reporting progress after each file. Each entry is skipped when its name is unchanged, renamed
 * directly when only letter case differs, or moved to a free name from uniqueTargetPath. The first
 * failed rename ends the task, and renames already done stay. The finished flag, set by onStop or
 * onFinished, is checked before each file, so a stop takes effect between renames.
 */
package app.task;

import java.util.List;

import app.dialogs.TaskProgressDialog;
import app.backup.FileActions;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.item.RemoteException2;
import app.model.TaskContext;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskProgress;
import com.galnono.android.task.TaskResult;
import ftpserver.session.TransferProgress;

public class RenameTask extends BaseTask {
    private boolean finished = false;
    private TransferProgress progress = new TransferProgress();
    private TaskProgressDialog progressDialog = null;
    /**
     * Read in step with sourceFiles by index; if this list is shorter, the resulting exception is
     * handled by the catch in task().
     */
    List sourceFiles;
    List targetNames;

    public RenameTask(List sourceFiles, List targetNames, TaskContext configManager) {
        super(configManager);
        this.sourceFiles = sourceFiles;
        this.targetNames = targetNames;
    }

    // appends " (2)", " (3)", ... before the extension until the path is free
    private String uniqueTargetPath(String parentDir, String name) {
        // The unsuffixed path is tried first; while the cache knows the candidate, the counter
        // rises from 2. For example, name part "report" and extension part ".pdf" give "report
        // (2).pdf" next. An exception ends the search, and the last path tried is returned.
        String path = parentDir + "/" + name;
        try {
            FileItem2 create = FileItem2.create(path);
            String[] splitNameAndExtension = FileActions.splitNameAndExtension(create);
            int i = 2;
            while (create.loadFromCache()) {
                StringBuilder sb = new StringBuilder();
                sb.append(parentDir);
                sb.append("/");
                sb.append(splitNameAndExtension[0]);
                sb.append(" (");
                sb.append(i);
                sb.append(")");
                sb.append(splitNameAndExtension[1]);
                path = sb.toString();
                create = FileItem2.create(path);
                i++;
            }
        } catch (Exception e) {
        }
        return path;
    }

    @Override
    public void createProgressDialog() {
        // Text mode is set once, when the dialog is first built.
        if (this.progressDialog == null && isProgressDialogEnable()) {
            TaskProgressDialog taskProgressDialog = new TaskProgressDialog(this, getUiCreator());
            this.progressDialog = taskProgressDialog;
            taskProgressDialog.setTextMode(true);
        }
    }

    @Override
    public String getRunningTitle() {
        return ResourceUtil.getString(StringIds.progress_renaming);
    }

    @Override
    public void hideProgressDialog() {
        TaskProgressDialog taskProgressDialog = this.progressDialog;
        if (taskProgressDialog != null) {
            taskProgressDialog.hide();
        }
    }

    @Override
    public boolean isProgressDialogEnable() {
        return true;
    }

    @Override
    public boolean isProgressDialogShown() {
        TaskProgressDialog taskProgressDialog = this.progressDialog;
        return taskProgressDialog != null && taskProgressDialog.isShowing();
    }

    @Override
    protected void onFinished() {
        this.finished = true;
    }

    @Override
    protected void onStop() {
        this.finished = true;
    }

    @Override
    public void showProgressDialog(boolean requestFocus) {
        if (isProgressDialogEnable()) {
            createProgressDialog();
            this.progressDialog.requestRefresh(requestFocus);
        }
    }

    @Override
    protected boolean task() {
        boolean renamed = false;
        try {
            if (this.sourceFiles == null) {
                return false;
            }
            // Progress counts files, not bytes: totalBytes is the number of files and doneBytes
            // the number handled so far.
            this.progress.totalBytes = this.sourceFiles.size();
            TaskProgress taskProgress = this.progress;
            taskProgress.progress = 2;
            taskProgress.cancelable = true;
            int i = 0;
            while (i < this.sourceFiles.size()) {
                FileItem2 fileItem2 = (FileItem2) this.sourceFiles.get(i);
                String identifier = fileItem2.getIdentifier();
                // Checked before each file, so a stop lets the current rename finish and skips the
                // rest.
                if (this.finished) {
                    return false;
                }
                // An unchanged title counts as success without touching the file.
                if (!((String) this.targetNames.get(i)).equals(fileItem2.getTitle2())) {
                    // A change only in letter case renames to the exact new name and skips the
                    // existence check in uniqueTargetPath.
                    if (((String) this.targetNames.get(i)).equalsIgnoreCase(fileItem2.getTitle2())) {
                        renamed = fileItem2.rename(PathUtils2.getParentPath(identifier) + "/" + ((String) this.targetNames.get(i)));
                    } else {
                        renamed = ((FileItem2) this.sourceFiles.get(i)).rename(uniqueTargetPath(PathUtils2.getParentPath(identifier), (String) this.targetNames.get(i)));
                    }
                } else {
                    renamed = true;
                }
                TaskProgress taskProgress2 = this.progress;
                taskProgress2.message = identifier;
                taskProgress2.doneBytes = i + 1;
                onProgress(taskProgress2);
                // Progress is reported for the failed file too before the task ends.
                if (!renamed) {
                    return false;
                }
                i++;
            }
            // Result code 0 is set only after every file has been handled.
            setTaskResult(0, null);
            return renamed;
        } catch (Exception e) {
            // Also catches cast and index errors from the two lists. These get code 10000 unless
            // the cause is UnsupportedOperationException, which gets code 5.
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
