/*
 * Forwards deep search task status to the widget's state listener: a running status calls onStart
 * and a finish calls onFinish.
 */
package app.search;

import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import app.task.DeepSearchTask;

class TaskListener implements TaskStatusListener {
    final SearchResultWidget widget;

    TaskListener(SearchResultWidget widget) {
        this.widget = widget;
    }

    @Override
    public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
        // Nothing is forwarded when the widget has no state listener.
        if (this.widget.getStateListener() == null) {
            return;
        }
        // onFinish fires only when the finished task is the one DeepSearchTask reports as running,
        // or when no task is running.
        if (newStatus == BaseTask.TASK_STATUS_RUNNING) {
            this.widget.getStateListener().onStart();
        } else if (newStatus == BaseTask.TASK_STATUS_FINISH && (task == DeepSearchTask.getRunning() || !DeepSearchTask.isRunning())) {
            this.widget.getStateListener().onFinish();
        }
    }
}
