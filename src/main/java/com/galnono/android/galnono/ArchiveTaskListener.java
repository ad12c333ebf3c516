/*
 * Watches the CompressTask that ArchiveTaskCallback started. When the task's new status is 4, it
 * passes the task's success flag as a Boolean to that callback's DataCallback.
 */
package com.galnono.android.galnono;

import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import callback.DataCallback;

class ArchiveTaskListener implements TaskStatusListener {
    final ArchiveTaskCallback archiveCallback;

    ArchiveTaskListener(ArchiveTaskCallback archiveTaskCallback) {
        this.archiveCallback = archiveTaskCallback;
    }

    @Override // com.galnono.android.task.TaskStatusListener
    public void onTaskStatusChanged(BaseTask baseTask, int i, int i2) {
        // Any other status value is ignored, so only a change to 4 reports a result, and a null
        // callback gets nothing.
        if (i2 == 4) {
            ArchiveTaskCallback archiveTaskCallback = this.archiveCallback;
            DataCallback dataCallback = archiveTaskCallback.callback;
            if (dataCallback != null) {
                dataCallback.onData(Boolean.valueOf(baseTask.isSucceed()), null);
            }
        }
    }
}
