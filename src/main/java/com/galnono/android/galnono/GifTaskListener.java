/*
 * Listens to the GIF conversion task and acts only when its status becomes 4, then checks whether
 * the task succeeded: on success it deletes the source file at the parent runnable's url,
 * otherwise it shows a task-failed toast and logs the error to file and log.
 */
package com.galnono.android.galnono;

import android.widget.Toast;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import app.item.FileItem2;
import app.item.RemoteException2;
import app.util2.FileLogger;
import app.util2.LogUtil;
import app.util2.ToastUtils;

class GifTaskListener implements TaskStatusListener {

	final StartGifConversionRunnable parent;

	GifTaskListener(StartGifConversionRunnable startGifConversionRunnable) {
		this.parent = startGifConversionRunnable;
	}

	@Override
	public void onTaskStatusChanged(BaseTask baseTask, int i, int i2) {
		if (i2 == 4) {
			try {
				if (baseTask.isSucceed()) {
					// The source video is removed only after a successful conversion, so a failed
					// run keeps the input file.
					FileItem2.create(this.parent.url).deleteQuietly();
				} else {
					ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
					FileLogger.log("Record gif error");
					LogUtil.logError(FVMainUIService.TAG, "mVideoToGifDialog task error");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
