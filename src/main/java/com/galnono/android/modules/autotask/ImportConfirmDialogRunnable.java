/*
 * Runs on the main handler after WorkflowImporter has parsed a workflow. It shows a confirmation
 * dialog naming the workflow, and a confirm click passes this runnable, with the parsed workflow,
 * sub-workflows and export files, to ImportConfirmClickListener.
 */
package com.galnono.android.modules.autotask;

import app.talretro.StringIds;
import app.model.FloatWindowManager;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;

import workflow2.Workflow;

class ImportConfirmDialogRunnable implements Runnable {
    final Workflow workflow;
    final BinaryBundle[] subWorkflows;
    final BinaryBundle[] exportFiles;
    final WorkflowImporter importer;

    ImportConfirmDialogRunnable(WorkflowImporter importer, Workflow workflow, BinaryBundle[] subWorkflows, BinaryBundle[] exportFiles) {
        this.importer = importer;
        this.workflow = workflow;
        this.subWorkflows = subWorkflows;
        this.exportFiles = exportFiles;
    }

    @Override
    public void run() {
        String msg = ResourceUtil.getFormattedString(StringIds.import_task_hint,  workflow.name);
        String t = ResourceUtil.getString(StringResources.action_import);
        // The dialog's TaskContext comes from the window holding the plugin's root view, so the
        // plugin's views must already exist when an import is confirmed.
        MessageDialog dialog = new MessageDialog(FooApp.context, t, msg, FloatWindowManager.getUICreatorOf(importer.plugin.rootView));
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(ResourceUtil.getString(StringIds.button_confirm), new ImportConfirmClickListener(this, dialog));
        dialog.show();
    }

}
