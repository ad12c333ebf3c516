/*
 * BaseTask calls this on each actual status change, passing the old and new status values.
 */
package com.galnono.android.task;

public interface TaskStatusListener {
	void onTaskStatusChanged(BaseTask task, int originalStatus, int newStatus);
}
