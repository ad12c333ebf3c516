/*
 * Watches a create-file task and reacts only when it reaches the finished status. On success it
 * posts a CreateFileSuccessRunnable to the app's main handler, carrying this listener's dialog,
 * name and parent path. On failure it shows a task-failed toast at once. Intermediate status
 * changes are ignored.
 */
package app.dialogs;

import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import app.talretro.StringIds;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

class CreateFileTaskListener implements TaskStatusListener {
    final FileChooserDialog dialog;
    final String name;
    final String parentPath;

    CreateFileTaskListener(FileChooserDialog dialog, String name, String parentPath) {
        this.dialog = dialog;
        this.name = name;
        this.parentPath = parentPath;
    }

    @Override
    public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
        if (newStatus == BaseTask.TASK_STATUS_FINISH) {
            if (task.isSucceed()) {
                FooApp.mainHandler.post(new CreateFileSuccessRunnable(this));
            } else {
                ToastUtils.show(ResourceUtil.getString(StringIds.task_fail), Toast.LENGTH_LONG);
            }
        }
    }
}
