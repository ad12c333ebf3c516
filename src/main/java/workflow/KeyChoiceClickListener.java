/*
 * Handles a tap on an entry of a map editor's choice dialog by opening a text dialog prefilled
 * with that entry's key, titled with the input string and "Key". Its confirm button,
 * KeyConfirmClickListener, opens the value editor, and RefreshDialogRunnable later rewrites keys,
 * labels and icons from the map and reopens dialog. The lists are parallel: index i of each
 * belongs to the same map entry.
 */
package workflow;

import android.content.DialogInterface;

import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;

import java.util.List;

import app.model.TaskContext;

import app.util2.ResourceUtil;
import app.util2.StringResources;

import workflow2.Workflow;
import workflow2.WorkflowActivity;

import workflow3.MapValue;

class KeyChoiceClickListener implements DialogInterface.OnClickListener {
    /**
     * May be null; only showLabel and position are read from it.
     */
    final WorkflowActivity.ActivityArg baseArg;
    final List keys;
    final TaskContext taskContext;
    final ChoiceDialog dialog;
    final String name;
    final MapValue mapValue;
    final WorkflowActivity activity;
    final Workflow workflow;
    final List labels;
    final List icons;
    /**
     * Only the first listener is used, as the right-icon handler when the list is redrawn.
     */
    final DialogInterface.OnClickListener[] listeners;
    final DismissListener2 dismissListener;

    KeyChoiceClickListener(WorkflowActivity.ActivityArg activityArg,
            List keys,
            TaskContext taskContext,
            ChoiceDialog choiceDialog,
            String name,
            MapValue mapValue,
            WorkflowActivity activity,
            Workflow workflow,
            List labels,
            List icons,
            DialogInterface.OnClickListener[] listeners,
            DismissListener2 dismissListener) {
        this.baseArg = activityArg;
        this.keys = keys;
        this.taskContext = taskContext;
        this.dialog = choiceDialog;
        this.name = name;
        this.mapValue = mapValue;
        this.activity = activity;
        this.workflow = workflow;
        this.labels = labels;
        this.icons = icons;
        this.listeners = listeners;
        this.dismissListener = dismissListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        WorkflowActivity.ActivityArg activityArg = new WorkflowActivity.ActivityArg();
        activityArg.editable = false;
        // The new arg is non-editable and copies showLabel from baseArg, except that a base
        // position of 1 turns it off; a null baseArg gives false.
        activityArg.showLabel = baseArg != null && baseArg.showLabel;
        if (baseArg != null && baseArg.position == 1) {
            activityArg.showLabel = false;
        }
        int inputBtn = StringResources.action_input;
        EditTextDialog editTextDialog = new EditTextDialog(FooApp.context,
                ResourceUtil.getString(inputBtn) + " Key",
                (String) keys.get(which),
                taskContext);
        editTextDialog.setDefaultNegativeButton();

        String confirmBtn = ResourceUtil.getString(inputBtn) + " " + ResourceUtil.getString(StringResources.data);
        // This object is passed both as owner and as the choice listener, so the redrawn list
        // sends later taps back here.
        editTextDialog.setPositiveButton(confirmBtn, new KeyConfirmClickListener(this, editTextDialog, which, activityArg, this));
        editTextDialog.show();
        editTextDialog.showKeyboard();
    }
}
