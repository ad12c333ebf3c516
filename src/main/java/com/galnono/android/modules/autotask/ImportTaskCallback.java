/*
 * Receives the result of TaskUtils.saveFilesWithConfirm. A true value posts the list refresh to
 * the main handler; false shows a failure toast. The paths list is the same one the save fills in.
 */
package com.galnono.android.modules.autotask;

import android.widget.Toast;
import callback.DataCallback;

import app.talretro.StringIds;
import app.util2.ToastUtils;

import com.galnono.android.FooApp;

import java.util.List;

class ImportTaskCallback implements DataCallback {
    final List paths;
    final ImportTaskRunnable taskRunnable;

    ImportTaskCallback(ImportTaskRunnable taskRunnable, List paths) {
        this.taskRunnable = taskRunnable;
        this.paths = paths;
    }

    @Override
    public void onData(Object key, Object value) {
        // The value is cast to Boolean without a check, so the save must always report a Boolean
        // here.
        if ((Boolean) value) {
            FooApp.mainHandler.post(new ImportRefreshRunnable(this));
        } else {
            ToastUtils.show(StringIds.task_fail, Toast.LENGTH_LONG);
        }
    }
}
