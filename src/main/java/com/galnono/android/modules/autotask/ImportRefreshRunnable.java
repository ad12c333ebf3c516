/*
 * Runs on the main thread after an import succeeds: it sets the widget's current info for each
 * saved path and then refreshes the list of the plugin that started the import, found through the
 * chain of runnables and listeners.
 */
package com.galnono.android.modules.autotask;

import com.galnono.android.FooApp;

import java.util.List;

import app.workflow.WorkflowPlugin;

class ImportRefreshRunnable implements Runnable {
    final ImportTaskCallback taskCallback;

    ImportRefreshRunnable(ImportTaskCallback taskCallback) {
        this.taskCallback = taskCallback;
    }

    @Override
    public void run() {
        for (String path : (List<String>) taskCallback.paths) {
            FooApp.WebWidgetHelper.setCurrentInfo(WorkflowPlugin.getWorkflowItem(path));
        }
        taskCallback.taskRunnable.clickListener.dialogRunnable.importer.plugin.adapter.refresh();
    }
}
