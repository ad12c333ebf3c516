/*
 * Runs on the work handler after the import is confirmed. It saves the workflow, its sub-workflows
 * and its export files through TaskUtils, which collects the saved paths into a new list, and
 * reports the result to an ImportTaskCallback.
 */
package com.galnono.android.modules.autotask;

import java.util.ArrayList;
import java.util.List;

import app.model.FloatWindowManager;
import workflow.TaskUtils;

class ImportTaskRunnable implements Runnable {
    final ImportConfirmClickListener clickListener;

    ImportTaskRunnable(ImportConfirmClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        List<String> paths = new ArrayList<>();
        TaskUtils.saveFilesWithConfirm(clickListener.dialogRunnable.workflow, null, clickListener.dialogRunnable.subWorkflows, paths, clickListener.dialogRunnable.exportFiles, FloatWindowManager.getUICreatorOf(clickListener.dialogRunnable.importer.plugin.rootView), new ImportTaskCallback(this, paths));
    }
}
