/*
 * Task status listener that, once a task's new status is 4, reports the task's success as a
 * Boolean, with null second argument, to the stored DataCallback; other statuses and a null
 * callback are ignored.
 */
package com.galnono.android.galnono;

import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import callback.DataCallback;

class TaskResultCallback implements TaskStatusListener {
    final MainUiCallback owner;
    final DataCallback callback;

    TaskResultCallback(MainUiCallback mainUiCallback, DataCallback dataCallback) {
        this.owner = mainUiCallback;
        this.callback = dataCallback;
    }

    @Override
    public void onTaskStatusChanged(BaseTask baseTask, int originalStatus, int newStatus) {
        DataCallback dataCallback;
        if (newStatus == 4 && (dataCallback = this.callback) != null) {
            dataCallback.onData(Boolean.valueOf(baseTask.isSucceed()), null);
        }
    }
}
