/*
 * Toggles the workflow's run state from the run button. When the task is enabled, it cancels it
 * through WorkflowManager and restores the start icon. Otherwise, given a root activity, it saves
 * pending edits and hands a start routine to TaskUtils.ensurePowerWhitelist. The run button is
 * then disabled until JSWorkflowUI's status callback re-enables it.
 */
package com.galnono.android.galnono.workflow;

import android.view.View;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.model.FloatWindowManager;

import app.util2.AndroidUtils;
import app.util2.ResourceUtil;

import workflow.TaskUtils;
import workflow.WorkflowManager;
import workflow.WorkflowManager2;

class RunClickListener implements View.OnClickListener {

    final JSWorkflowUI owner;

    RunClickListener(JSWorkflowUI owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (TaskUtils.isTaskEnabled(owner.workflow)) {
            WorkflowManager.getInstance().cancelByWorkflowInfo(owner.workflow);
            owner.runButton.setImageResource(R.drawable.task_start);
            owner.runButton.setDrawText(ResourceUtil.getString(R.string.game_play_start));

            return;
        }

        if (owner.workflow.rootActivity == null) return;
        // Pending editor changes are saved before a start is requested.
        if (owner.workflow.activityAttached) {
            WorkflowManager2.saveWorkflows(owner.workflow.name);
        }

        // Runs only if ensurePowerWhitelist invokes it; it starts the workflow, shows the stop
        // state and restores the back icon.
        Runnable r = () -> {
            WorkflowManager.getInstance().startWorkflow(owner.workflow, null);
            owner.runButton.setImageResource(R.drawable.task_stop);
            owner.runButton.setDrawText(ResourceUtil.getString(R.string.action_stop));
            owner.backButton.setImageResource(R.drawable.toolbar_back);
        };
        TaskUtils.ensurePowerWhitelist(owner.workflow, FloatWindowManager.getUICreatorOf(owner), r);
        // Disabled right after the hand-off; the owner's status callback enables it again.
        AndroidUtils.setImageEnabled(owner.runButton, false);
    }
}
