/*
 * Starts adding an entry to a map value listed in a choice dialog. A click builds a non-editable
 * ActivityArg and opens a key-entry dialog whose confirm button is a ConfirmNameClickListener. The
 * fields keep the map, the parallel label, icon and key lists, the choice dialog and its
 * listeners. Through this listener, ConfirmNameClickListener and WorkflowRefreshTask can reach
 * them to store the new value and rebuild the dialog.
 */
package workflow;

import android.content.DialogInterface;
import android.view.View;

import callback.DismissListener2;
import app.model.TaskContext;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;

import java.util.List;

import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.MapValue;

class NewWorkflowClickListener implements View.OnClickListener {
    final WorkflowActivity.ActivityArg arg;
    final TaskContext taskContext;
    final ChoiceDialog choiceDialog;
    final String argName;
    final WorkflowActivity activity;
    final Workflow workflow;
    final MapValue mapValue;
    final List labels;
    final List icons;
    final List keys;
    final DialogInterface.OnClickListener onItemClick;
    final DialogInterface.OnClickListener onRightIconClick;
    final DismissListener2 dismissListener;

    NewWorkflowClickListener(WorkflowActivity.ActivityArg arg, TaskContext taskContext, ChoiceDialog choiceDialog, String argName, WorkflowActivity activity, Workflow workflow, MapValue mapValue, List labels, List icons, List keys, DialogInterface.OnClickListener onItemClick, DialogInterface.OnClickListener onRightIconClick, DismissListener2 dismissListener) {
        this.arg = arg;
        this.taskContext = taskContext;
        this.choiceDialog = choiceDialog;
        this.argName = argName;
        this.activity = activity;
        this.workflow = workflow;
        this.mapValue = mapValue;
        this.labels = labels;
        this.icons = icons;
        this.keys = keys;
        this.onItemClick = onItemClick;
        this.onRightIconClick = onRightIconClick;
        this.dismissListener = dismissListener;
    }

    @Override
    public void onClick(View view) {
        WorkflowActivity.ActivityArg newArg = new WorkflowActivity.ActivityArg();
        newArg.editable = false;
        // showLabel is copied from the incoming arg, or false when there is none, and is then
        // forced off when that arg's position is 1; e.g. showLabel true with position 1 gives
        // false.
        newArg.showLabel = this.arg != null && this.arg.showLabel;
        if (this.arg != null && this.arg.position == 1) {
            newArg.showLabel = false;
        }

        EditTextDialog keyDialog = new EditTextDialog(FooApp.context, ResourceUtil.getString(StringResources.action_input) + " Key", null, this.taskContext);
        keyDialog.setDefaultNegativeButton();
        // The positive button's label joins the action_input and data strings with a space; its
        // listener receives this object, the key dialog and the new arg.
        keyDialog.setPositiveButton(ResourceUtil.getString(StringResources.action_input) + " " + ResourceUtil.getString(StringResources.data), new ConfirmNameClickListener(this, keyDialog, newArg));
        keyDialog.show();
        keyDialog.showKeyboard();
    }
}
