/*
 * Handles the end of the copy started by PickerDismissListener, on the UI thread: on success it
 * returns the copied file to the caller, and otherwise it shows a cancel or failure toast and
 * closes the picker.
 */
package com.galnono.android.galnono;

import android.widget.Toast;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.task.BaseTask;

import app.item.FileItem2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

class DownloadCompleteRunnable implements Runnable {
    final DownloadTaskListener listener;
    final BaseTask task;
    DownloadCompleteRunnable(DownloadTaskListener l, BaseTask t) {
        listener = l;
        task = t;
    }

    @Override
    public void run() {

        if (task.isSucceed()) {
            listener.items.add(FileItem2.create(listener.destPath));
            FVFilePickerActivity.returnPicked(listener.dismissListener.activity, listener.items);
        } else {
            // A result code of 1 shows the cancel message, and any other failure shows the
            // combined download and fail text.
            if (task.getTaskResult().code == 1) {
                ToastUtils.show(R.string.task_cancel, Toast.LENGTH_LONG);
            } else {
                ToastUtils.show(ResourceUtil.getString( R.string.action_download)+"-"+ResourceUtil.getString(R.string.task_fail), Toast.LENGTH_LONG);
            }
            listener.dismissListener.activity.finish();
        }
    }

}
