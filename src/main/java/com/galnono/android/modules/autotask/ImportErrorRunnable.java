/*
 * ImportWorkflowCallback posts this through FooApp.mainHandler after every onData and it turns the
 * error code into UI. Code 0 means the save was handed on to TaskUtils, so nothing is shown here;
 * any nonzero code closes the dialog and shows a toast.
 */
package com.galnono.android.modules.autotask;

import android.widget.Toast;

import app.talretro.StringIds;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

class ImportErrorRunnable implements Runnable {
    final ImportWorkflowCallback callback;
    final int[] result;

    ImportErrorRunnable(ImportWorkflowCallback cb, int[] errorCode) {
        callback = cb;
        result = errorCode;
    }

    @Override
    public void run() {
        if (result[0] != 0) {
            callback.confirm.dialog.showProgress(false);
            callback.confirm.dialog.dismiss();
        }

        // 1 is a failed download and 2 an unreadable file. Any other nonzero value, such as the 4
        // set on an exception, gets the generic failure text.
        if (result[0] == 1) {
            ToastUtils.show(ResourceUtil.getString(StringIds.action_download) + "-" + ResourceUtil.getString(StringIds.task_fail), Toast.LENGTH_LONG);
        } else {
            if (result[0] == 2) {
                ToastUtils.show(StringIds.format_error, Toast.LENGTH_LONG);
            } else if (result[0] != 0) {
                ToastUtils.show(StringIds.task_fail, Toast.LENGTH_LONG);
            }
        }
    }
}
