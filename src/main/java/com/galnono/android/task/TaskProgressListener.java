/*
 * Receives progress from BaseTask.onProgress, which calls it while the listener list is locked.
 */
package com.galnono.android.task;

public interface TaskProgressListener {
	void onProgress(BaseTask task, TaskProgress progress);
}
