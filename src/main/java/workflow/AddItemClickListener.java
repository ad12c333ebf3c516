package workflow;

import android.content.DialogInterface;
import android.view.View;

import callback.DismissListener2;

import com.galnono.android.dialog.ChoiceDialog;

import java.util.List;

import app.model.TaskContext;

import workflow2.Workflow;
import workflow2.WorkflowActivity;

import workflow3.ListValue;

/**
 * Adds a new entry to a ListValue. Passing null as the current item gives the option editor no
 * starting value. AddItemDataCallback appends the result and reopens this choice dialog.
 */
class AddItemClickListener implements View.OnClickListener {
    final ChoiceDialog dialog;
    final String title;
    final WorkflowActivity activity;
    final Workflow workflow;
    final TaskContext taskContext;
    final ListValue listValue;
    final List values;
    final List rightIcons;
    final DialogInterface.OnClickListener clickListener;
    final DialogInterface.OnClickListener rightIconListener;
    final DismissListener2 dismissListener;

    AddItemClickListener(ChoiceDialog dialog, String str, WorkflowActivity activity,
            Workflow workflow, TaskContext taskContext, ListValue listValue,
            List list, List list2,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnClickListener onClickListener2,
            DismissListener2 dismissListener2) {
        this.dialog = dialog;
        this.title = str;
        this.activity = activity;
        this.workflow = workflow;
        this.taskContext = taskContext;
        this.listValue = listValue;
        this.values = list;
        this.rightIcons = list2;
        this.clickListener = onClickListener;
        this.rightIconListener = onClickListener2;
        this.dismissListener = dismissListener2;
    }

    @Override
    public void onClick(View v) {
        // Clearing the dismiss listener first keeps this close from running the list's own dismiss
        // handling. AddItemRunnable reattaches the listener when the list reopens.
        dialog.setDismissListener(null);
        dialog.dismiss();
        WorkflowActivity.ActivityArg activityArg = new WorkflowActivity.ActivityArg();
        activityArg.editable = false;
        TaskUtils.showOptionDialog(
                title,
                null,
                activity,
                activityArg,
                workflow,
                taskContext,
                new AddItemDataCallback(this));
    }
}
