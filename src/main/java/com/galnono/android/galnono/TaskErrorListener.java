/*
 * Listens to a move task and reports its outcome once the status becomes 4: success resets the
 * stub's timeout for path to 0, result code 1 shows a cancel toast, and any other failure shows
 * the task's failed title, with the error message appended when there is one.
 */
package com.galnono.android.galnono;

import android.text.TextUtils;
import android.widget.Toast;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.FooApp;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import app.task.MoveTask;
import app.util2.ToastUtils;

class TaskErrorListener implements TaskStatusListener {

	final MoveTask task;
	final String path;
	final MainUiStub mainUi;

	TaskErrorListener(MainUiStub mainUiStub, String path, MoveTask moveTask) {
		this.mainUi = mainUiStub;
		this.path = path;
		this.task = moveTask;
	}

	@Override
	public void onTaskStatusChanged(BaseTask baseTask, int originalStatus, int newStatus) {
		// Any other new status is ignored.
		if (newStatus == 4) {
			if (baseTask.isSucceed()) {
				try {
					// An exception from setTimeout is printed and does not reach the task.
					this.mainUi.setTimeout(this.path, 0L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (baseTask.getTaskResult().code == 1) {
				ToastUtils.show(FooApp.context.getString(R.string.task_cancel), Toast.LENGTH_LONG);
			} else {
				String errorMessage = BaseTask.getErrorMessage(baseTask.getTaskResult());
				// For the message "disk full" the toast reads the failed title followed by " :
				// disk full"; an empty or null message leaves just the title.
				if (TextUtils.isEmpty(errorMessage)) {
					ToastUtils.show(this.task.getFailedTitle(), Toast.LENGTH_LONG);
				} else {
					ToastUtils.show(this.task.getFailedTitle() + " : " + errorMessage, Toast.LENGTH_LONG);
				}
			}
		}
	}
}
