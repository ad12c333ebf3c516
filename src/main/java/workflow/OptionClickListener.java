/*
 * Handles a tap on an item of a list editor. It closes the list's choice dialog and opens an
 * option dialog, titled with the list's title and non-editable, that starts from the tapped item.
 * ResultDataCallback stores the edited item back at the same index, and ResultApplyRunnable
 * refreshes and reopens this dialog using these fields.
 */
package workflow;

import android.content.DialogInterface;

import callback.DismissListener2;

import com.galnono.android.dialog.ChoiceDialog;

import java.util.List;

import app.model.TaskContext;

import workflow2.Workflow;
import workflow2.WorkflowActivity;

import workflow3.ListValue;

class OptionClickListener implements DialogInterface.OnClickListener {
    final ChoiceDialog dialog;
    final String title;
    final ListValue listValue;
    final WorkflowActivity activity;
    final Workflow workflow;
    final TaskContext taskContext;
    final List values;
    final List rightIcons;
    final DialogInterface.OnClickListener rightIconListener;
    final DismissListener2 dismissListener;

    OptionClickListener(ChoiceDialog dialog, String title, ListValue listValue, WorkflowActivity activity, Workflow workflow, TaskContext taskContext, List values, List rightIcons, DialogInterface.OnClickListener rightIconListener, DismissListener2 dismissListener) {
        this.dialog = dialog;
        this.title = title;
        this.listValue = listValue;
        this.activity = activity;
        this.workflow = workflow;
        this.taskContext = taskContext;
        this.values = values;
        this.rightIcons = rightIcons;
        this.rightIconListener = rightIconListener;
        this.dismissListener = dismissListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dismiss listener is cleared so that closing the list to edit an item does not run
        // it.
        this.dialog.setDismissListener(null);
        this.dialog.dismiss();
        WorkflowActivity.ActivityArg activityArg = new WorkflowActivity.ActivityArg();
        activityArg.editable = false;
        // This object is passed as the click listener for the redrawn list, so later taps come
        // back here.
        TaskUtils.showOptionDialog(this.title, listValue.getItem(which), activity, activityArg, workflow, taskContext, new ResultDataCallback(this, which, this));
    }
}
