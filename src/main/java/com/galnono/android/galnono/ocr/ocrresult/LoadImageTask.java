/*
 * Starts a named workflow for the candidate, passing a visible candidate as a file condition built
 * from its image path and any other as plain text. Nothing starts when the workflow is not found
 * or is already running, or when a visible candidate has no file path.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import app.capture.CandidateData;
import app.capture.ImageCandidate;
import workflow2.WfData;
import workflow2.Workflow;
import workflow3.FileCondition;
import workflow3.Text;
import app.util2.AndroidUtils;
import workflow.WorkflowManager;
import workflow.WorkflowManager2;

class LoadImageTask implements Runnable {
    final ResultActionListener actionListener;
    final String workflowName;
    final CandidateData candidate;

    LoadImageTask(ResultActionListener resultPanel, String workflowName, CandidateData candidate) {
        this.actionListener = resultPanel;
        this.workflowName = workflowName;
        this.candidate = candidate;
    }

    @Override
    public void run() {
        Workflow findWorkflow = WorkflowManager2.findWorkflow(this.workflowName);
        // Checking isWorkflowRunning first keeps a second tap from starting the same workflow
        // while it still runs.
        if (findWorkflow == null || WorkflowManager.getInstance().isWorkflowRunning(findWorkflow)) {
            return;
        }
        WfData condition;
        // A visible candidate is taken to be an ImageCandidate; the cast throws ClassCastException
        // for any other type.
        if (this.candidate.visible) {
            if (AndroidUtils.isEmpty(((ImageCandidate) this.candidate).filePath)) {
                return;
            }
            condition = new FileCondition(((ImageCandidate) this.candidate).filePath);
        } else {
            condition = new Text(this.candidate.text);
        }
        WorkflowManager.getInstance().startWorkflow(findWorkflow, condition);
    }
}
