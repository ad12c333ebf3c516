/*
 * Receives the outcome of TaskUtils.saveFilesWithConfirm, with the success flag in value. On
 * success it marks the row as imported with versionState 1, which the adapter draws as a disabled
 * icon, raises its order counter and posts ImportSuccessRunnable. In both cases it posts
 * DismissProgressRunnable.
 */
package com.galnono.android.modules.autotask;

import android.widget.Toast;

import callback.DataCallback;

import app.talretro.StringIds;
import app.util2.ToastUtils;

import com.galnono.android.FooApp;

class ImportResultCallback implements DataCallback {

    final ImportWorkflowCallback workflowCallback;

    ImportResultCallback(ImportWorkflowCallback workflowCallback) {
        this.workflowCallback = workflowCallback;
    }

    @Override
    public void onData(Object key, Object value) {
        boolean success = (boolean) value;
        if (!success) {
            ToastUtils.show(StringIds.task_fail, Toast.LENGTH_LONG);
        } else {
            workflowCallback.confirm.workflowItem.versionState = 1;
            workflowCallback.confirm.workflowItem.order++;
            FooApp.mainHandler.post(new ImportSuccessRunnable(ImportResultCallback.this));
        }

        FooApp.mainHandler.post(new DismissProgressRunnable(ImportResultCallback.this));
    }
}
