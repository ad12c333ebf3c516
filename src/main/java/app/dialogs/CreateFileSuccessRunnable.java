/*
 * Runs after a create-file task succeeds. It shows a success toast naming the new entry and builds
 * a file item from the parent path, passed through withTrailingSlash, joined with the name. It
 * then inserts that item into the chooser's file list under the parent and tells the dialog's
 * file-created listener, when one is set.
 */
package app.dialogs;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.talretro.StringIds;
import app.item.FileItem2;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

class CreateFileSuccessRunnable implements Runnable {
    final CreateFileTaskListener taskListener;

    CreateFileSuccessRunnable(CreateFileTaskListener taskListener) {
        this.taskListener = taskListener;
    }

    @Override
    public void run() {
        ToastUtils.show(ResourceUtil.getFormattedString(StringIds.file_create_success, taskListener.name), Toast.LENGTH_LONG);
        FileItem2 createdFile = FileItem2.create(PathUtils2.withTrailingSlash(taskListener.parentPath) + taskListener.name);
        List parents = new ArrayList();
        parents.add(createdFile);
        taskListener.dialog.fileView.onFilesAdded(taskListener.parentPath, parents);
        // The listener is optional; without it only the toast and the list change.
        if (taskListener.dialog.fileCreatedListener != null) {
            taskListener.dialog.fileCreatedListener.onFileCreated(taskListener.parentPath, createdFile);
        }
    }
}
