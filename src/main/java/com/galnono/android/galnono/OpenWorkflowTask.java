package com.galnono.android.galnono;

import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.workflow.JSWorkflowUI;
import com.galnono.android.galnono.workflow.WorkflowUI;

import app.model.FloatWindow;
import app.theme.ThemeLayoutInflater;
import workflow.WorkflowManager2;
import workflow2.Workflow;

/**
 * Opens the named workflow as a page in the given float window; an unknown name does nothing.
 */
class OpenWorkflowTask implements Runnable {
    final MainUiCallback mainUiCallback;
    final FloatWindow win;
    final String workflowName;

    OpenWorkflowTask(MainUiCallback mainUiCallback, String workflowName, FloatWindow floatWindow) {
        this.mainUiCallback = mainUiCallback;
        this.workflowName = workflowName;
        this.win = floatWindow;
    }

    @Override
    public void run() {
        Workflow findWorkflow = WorkflowManager2.findWorkflow(this.workflowName);
        if (findWorkflow != null) {
            FooInternalUI fooInternalUI;
            // Root-special workflows get the JS workflow layout, all others the standard workflow
            // layout; both are inflated with the themed inflater and no parent.
            if (findWorkflow.isRootSpecial()) {
                JSWorkflowUI jsWorkflowUI = (JSWorkflowUI) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_js_workflow_ui, null);
                fooInternalUI = jsWorkflowUI;
                jsWorkflowUI.open(this.workflowName);
            } else {
                WorkflowUI workflowUI = (WorkflowUI) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_workflow_ui, null);
                fooInternalUI = workflowUI;
                workflowUI.bindWorkflow(this.workflowName);
            }
            // The page is opened only after the workflow name has been set on it.
            this.win.showInternalUI(fooInternalUI);
        }
    }
}
