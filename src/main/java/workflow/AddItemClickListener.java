/*
 * Handles the add button of a list editor. It closes the list's choice dialog and opens an option
 * dialog with no starting value, titled with the list's title and set non-editable.
 * AddItemDataCallback and AddItemRunnable then read this object's fields to append the new item
 * and reopen the same dialog with its listeners restored.
 */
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

class AddItemClickListener implements View.OnClickListener {
    final ChoiceDialog dialog;
    final String title;
    final WorkflowActivity activity;
    final Workflow workflow;
    final TaskContext taskContext;
    final ListValue listValue;
    /**
     * Row labels of the choice dialog, kept parallel with rightIcons: index i of each describes
     * the same list item, so both lists must grow together.
     */
    final List values;
    final List rightIcons;
    final DialogInterface.OnClickListener clickListener;
    final DialogInterface.OnClickListener rightIconListener;
    final DismissListener2 dismissListener;

    AddItemClickListener(ChoiceDialog dialog, String title, WorkflowActivity activity,
            Workflow workflow, TaskContext taskContext, ListValue listValue,
            List values, List rightIcons,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnClickListener rightIconListener,
            DismissListener2 dismissListener) {
        this.dialog = dialog;
        this.title = title;
        this.activity = activity;
        this.workflow = workflow;
        this.taskContext = taskContext;
        this.listValue = listValue;
        this.values = values;
        this.rightIcons = rightIcons;
        this.clickListener = clickListener;
        this.rightIconListener = rightIconListener;
        this.dismissListener = dismissListener;
    }

    @Override
    public void onClick(View v) {
        // The dismiss listener is cleared before dismissing so that closing the list to pick a new
        // item does not run dismissListener; AddItemRunnable sets it back.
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
