/*
 * Receives the downloaded workflow from WorkflowRepository.downloadWorkflow, with the success flag
 * in key and a file path in value. It parses the file into a Workflow plus optional sub-workflow
 * and export-file bundles, then hands them to TaskUtils.saveFilesWithConfirm. The finally block
 * always posts ImportErrorRunnable, which reads the resulting code.
 */
package com.galnono.android.modules.autotask;

import android.view.View;

import callback.DataCallback;

import app.model.FloatWindowManager;
import app.util2.BinaryBundle;
import app.util2.FileUtils;

import com.galnono.android.FooApp;

import java.util.List;

import workflow.TaskUtils;
import workflow.WorkflowManager2;

import workflow2.Workflow;

class ImportWorkflowCallback implements DataCallback {

    final ConfirmClickListener confirm;
    final List errorFiles;
    final View v;

    ImportWorkflowCallback(ConfirmClickListener confirm, List errorFiles, View view) {
        this.confirm = confirm;
        this.errorFiles = errorFiles;
        v = view;
    }

    @Override
    public void onData(Object key, Object value) {
        boolean success = (boolean) key;
        Workflow workflow = null;

        // An array rather than a local int, so the runnable posted in finally sees the value set
        // by whichever return or catch ran. It stays 0 when saving was handed off.
        int[] errorCode = new int[1];
        try {
            if (!success) {
                errorCode[0] = 1;
                return;
            }

            BinaryBundle[] subWorkflows = null;
            BinaryBundle[] exportFiles = null;
            try {
                BinaryBundle bundle = BinaryBundle.parse(FileUtils.readFileBytes((String) value));
                workflow = Workflow.create(bundle);
                subWorkflows = (BinaryBundle[]) bundle.get("wf_sub_workflows", null);
                exportFiles = (BinaryBundle[]) bundle.get("wf_export_files", null);
            } catch (Exception e) {
            }

            // Any parse failure is swallowed and leaves workflow null, so it ends here with code
            // 2.
            if (workflow == null) {
                errorCode[0] = 2;
                return;
            }

            // Only an upgrade looks up the installed workflow by the row's propertyId; a fresh
            // import passes null.
            Workflow currentWorkflow = confirm.upgrade ? WorkflowManager2.findByType(confirm.workflowItem.propertyId) : null;

            workflow.properties = confirm.workflowItem;
            TaskUtils.saveFilesWithConfirm(workflow, currentWorkflow, subWorkflows, errorFiles, exportFiles,
                    FloatWindowManager.getUICreatorOf(v), new ImportResultCallback(ImportWorkflowCallback.this));
        } catch (Exception e) {
            errorCode[0] = 4;
        } finally {
            FooApp.mainHandler.post(new ImportErrorRunnable(ImportWorkflowCallback.this, errorCode));
        }
    }
}
