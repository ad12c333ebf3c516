/*
 * Runs on the main handler after a successful save. It shows the success toast and passes each
 * workflow id collected in the shared errorFiles list to WebWidgetHelper.setCurrentInfo. It then
 * calls setItemData and redraws the share list, so the row shows its new versionState and order.
 */
package com.galnono.android.modules.autotask;

import android.widget.Toast;

import app.talretro.StringIds;
import app.util2.ToastUtils;
import app.workflow.WorkflowPlugin;

import com.galnono.android.FooApp;

import java.util.List;

class ImportSuccessRunnable implements Runnable {

    final ImportResultCallback resultCallback;

    ImportSuccessRunnable(ImportResultCallback importResultCallback) {
        resultCallback = importResultCallback;
    }

    @Override
    public void run() {
        ToastUtils.show(StringIds.task_success, Toast.LENGTH_LONG);
        for (String id : (List<String>) resultCallback.workflowCallback.errorFiles) {
            FooApp.WebWidgetHelper.setCurrentInfo(WorkflowPlugin.getWorkflowItem(id));
        }
        FooApp.WebWidgetHelper.setItemData(801, null);
        resultCallback.workflowCallback.confirm.importClick.ui.adapter.notifyDataSetChanged();
    }
}
