/*
 * A task progress dialog with its delay turned off. When the task is done it always sends message
 * 3 to the handler, and for a download task that ends with a result code other than 1 while the
 * dialog is visible, it also posts that task's result dialog.
 */
package app.dialogs;

import app.model.TaskContext;
import app.task.DownloadTask2;
import app.task.MultiRangeDownloadTask;
import com.galnono.android.FooApp;
import com.galnono.android.task.BaseTask;

public class TaskStatusDialog extends TaskProgressDialog {
    public TaskStatusDialog(BaseTask baseTask, TaskContext taskContext) {
        super(baseTask, taskContext);
        // Turning the delay off changes how the inherited progress dialog behaves for this task.
        this.delayEnabled = false;
    }

    @Override
    protected void notifyDone() {
        if (this.dialog.isShown()) {
            this.handler.sendEmptyMessage(3);
            // Only DownloadTask2 and MultiRangeDownloadTask get the result dialog. Other task
            // types with any code only get message 3.
            if (this.task.getTaskResult().code != 1) {
                BaseTask baseTask = this.task;
                if ((baseTask instanceof DownloadTask2) || (baseTask instanceof MultiRangeDownloadTask)) {
                    // The result dialog is posted to the handler, so it runs after message 3 has
                    // been queued.
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            BaseTask baseTask = TaskStatusDialog.this.task;
                            if (baseTask instanceof DownloadTask2) {
                                ((DownloadTask2) baseTask).showResultDialog(FooApp.context, baseTask.getUiCreator());
                            } else {
                                ((MultiRangeDownloadTask) baseTask).showResultDialog(FooApp.context);
                            }
                        }
                    });
                    return;
                }
                return;
            }
            return;
        }
        // When the dialog is not visible, only message 3 is sent, and no result dialog is shown.
        this.handler.sendEmptyMessage(3);
    }
}
