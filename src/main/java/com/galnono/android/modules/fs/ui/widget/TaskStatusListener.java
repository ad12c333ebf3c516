/*
 * Reports how a delete started from the item menu ended. Only status 4 is handled: on success the
 * message is shown, the removal of the files is posted to the widget, and event 101 is broadcast
 * marked with the widget so it skips its own copy. On cancel or failure a message is shown and the
 * folder is reloaded through onPathChanged.
 */
package com.galnono.android.modules.fs.ui.widget;

import android.text.TextUtils;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.task.BaseTask;

import app.task.DeleteTask;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.talretro.StringIds;

import java.util.List;

class TaskStatusListener implements com.galnono.android.task.TaskStatusListener {
    final FileContentWidget widget;
    final DeleteTask task;
    final String parentPath;
    final List files;

    TaskStatusListener(FileContentWidget widget, DeleteTask task, String parentPath, List files) {
        this.widget = widget;
        this.task = task;
        this.parentPath = parentPath;
        this.files = files;
    }

    @Override
    public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
        if (newStatus == 4) {
            if (task.isSucceed()) {
                ToastUtils.show(this.task.getSuccessTitle(), Toast.LENGTH_LONG);
                AndroidUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        widget.onFilesLoaded(parentPath, files);
                    }
                });

                TypedMap val = new TypedMap();
                val.putValue("parent_path", parentPath);
                val.putValue("files", files);
                val.putValue("ignore_wrapper_obj", widget);
                FooApp.WebWidgetHelper.setItemData(101, val);
                return;
            }
            // Result code 1 shows the cancel message. Any other failure shows the failed title,
            // followed by the error text when there is any.
            if (task.getTaskResult().code == 1) {
                ToastUtils.show(ResourceUtil.getString(StringIds.task_cancel), Toast.LENGTH_LONG);
            } else {
                String error = BaseTask.getErrorMessage(task.getTaskResult());
                if (!TextUtils.isEmpty(error)) {
                    ToastUtils.show(this.task.getFailedTitle() + " : " + error, Toast.LENGTH_LONG);
                } else {
                    ToastUtils.show(this.task.getFailedTitle(), Toast.LENGTH_LONG);
                }
            }
            AndroidUtils.postToMain(new Runnable() {
                @Override
                public void run() {
                    widget.onPathChanged(parentPath);
                }
            });
        }
    }
}
