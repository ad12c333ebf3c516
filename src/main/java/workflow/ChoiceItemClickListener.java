/*
 * Handles a pick in a multi-level option menu, building the path of chosen indices as the user
 * descends. When the chosen option has sub-options, the next menu is opened with the same list, so
 * the path keeps growing. At a leaf the path becomes a ValueAccessor inside a DataRef to the
 * workflow parameter, which is passed to the callback either directly or after asking for a key.
 */
package workflow;

import android.content.DialogInterface;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;

import java.util.List;

import app.model.TaskContext;

import app.util2.ResourceUtil;
import app.util2.StringResources;

import workflow2.WfData;
import workflow2.Workflow;

import workflow3.DataRef;
import workflow3.ValueAccessor;

class ChoiceItemClickListener implements DialogInterface.OnClickListener {
    final ChoiceDialog dialog;
    /**
     * Shared with each nested menu; for example, picking index 2 and then 0 in its sub-menu leaves
     * [2, 0].
     */
    final List selectedIndices;
    final WfData.Option[] options;
    final WfData wfData;
    final int paramIndex;
    final Workflow workflow;
    final TaskContext taskContext;
    final DataCallback callback;

    ChoiceItemClickListener(ChoiceDialog dialog, List list, WfData.Option[] optionArr, WfData data, int i, Workflow workflow, TaskContext taskContext, DataCallback dataCallback) {
        this.dialog = dialog;
        this.selectedIndices = list;
        this.options = optionArr;
        this.wfData = data;
        this.paramIndex = i;
        this.workflow = workflow;
        this.taskContext = taskContext;
        this.callback = dataCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clearing the dismiss listener keeps it from running when this menu closes to move on.
        this.dialog.setDismissListener(null);
        this.dialog.dismiss();
        this.selectedIndices.add(which);
        WfData.Option[] subOptions = WfData.getOptions(options[which].value);
        if (subOptions != null) {
            TaskUtils.showMultiChoice(wfData, paramIndex, subOptions, selectedIndices, workflow, taskContext, callback);
            return;
        }
        ValueAccessor accessor = new ValueAccessor();
        accessor.indices = selectedIndices;
        // option 10 asks the user for a key first
        if (options[which].value == 10) {
            EditTextDialog inputDialog = new EditTextDialog(FooApp.context,
                    ResourceUtil.getString(StringResources.action_input) + " Key", taskContext);
            inputDialog.setPositiveButton(StringResources.button_confirm, new InputConfirmClickListener(this, inputDialog, accessor));
            // Closing the key dialog without confirming reports the unchanged wfData to the
            // callback instead of a reference.
            inputDialog.setDismissListener(new InputDismissListener(this));
            inputDialog.show();
            inputDialog.showKeyboard();
        } else {
            callback.onData(null, new DataRef(workflow.name, paramIndex, accessor));
        }
    }
}
