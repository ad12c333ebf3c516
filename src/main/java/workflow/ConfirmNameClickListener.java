/*
 * Handles the confirm button of the key-entry dialog. An empty key shows a long toast and leaves
 * the dialog open. Otherwise both dialogs close and an option dialog opens to pick a value, which
 * goes with the key to a WorkflowDataCallback.
 */
package workflow;

import android.view.View;
import android.widget.Toast;

import app.util2.AndroidUtils;
import app.util2.StringResources;
import app.util2.ToastUtils;

import com.galnono.android.dialog.EditTextDialog;

import workflow2.WorkflowActivity;

class ConfirmNameClickListener implements View.OnClickListener {
    final NewWorkflowClickListener owner;
    final EditTextDialog dialog;
    final WorkflowActivity.ActivityArg arg;

    ConfirmNameClickListener(NewWorkflowClickListener owner, EditTextDialog dialog, WorkflowActivity.ActivityArg arg) {
        this.owner = owner;
        this.dialog = dialog;
        this.arg = arg;
    }

    @Override
    public void onClick(View view) {
        String key = this.dialog.getText();
        if (AndroidUtils.isEmpty(key)) {
            ToastUtils.show(StringResources.can_not_be_null, Toast.LENGTH_LONG);
        } else {
            this.dialog.dismiss();
            // The dismiss listener is cleared first so closing the choice dialog here does not
            // fire it; WorkflowRefreshTask sets it back before showing the dialog again.
            this.owner.choiceDialog.setDismissListener(null);
            this.owner.choiceDialog.dismiss();
            TaskUtils.showOptionDialog(this.owner.argName, null, this.owner.activity, this.arg, this.owner.workflow, this.owner.taskContext, new WorkflowDataCallback(this, key));
        }
    }
}
