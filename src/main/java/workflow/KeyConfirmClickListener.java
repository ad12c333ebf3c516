/*
 * Confirm button of the key dialog: it checks the new key, closes both dialogs, and opens the
 * value editor for the entry that was tapped, sending the result to RefreshDataCallback along with
 * the new key.
 */
package workflow;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.galnono.android.dialog.EditTextDialog;

import app.util2.AndroidUtils;
import app.util2.StringResources;
import app.util2.ToastUtils;

import workflow2.WfData;
import workflow2.WorkflowActivity;

class KeyConfirmClickListener implements View.OnClickListener {
    final KeyChoiceClickListener owner;
    final EditTextDialog dialog;
    final int index;
    final WorkflowActivity.ActivityArg arg;
    final DialogInterface.OnClickListener choiceListener;

    KeyConfirmClickListener(KeyChoiceClickListener keyChoiceClickListener,
            EditTextDialog editTextDialog,
            int selectedIndex,
            WorkflowActivity.ActivityArg activityArg,
            DialogInterface.OnClickListener listener) {
        this.owner = keyChoiceClickListener;
        this.dialog = editTextDialog;
        this.index = selectedIndex;
        this.arg = activityArg;
        this.choiceListener = listener;
    }

    @Override
    public void onClick(View v) {
        String newKey = dialog.getText();
        // An empty key shows a toast and returns, leaving the dialog open for another try.
        if (AndroidUtils.isEmpty(newKey)) {
            ToastUtils.show(StringResources.can_not_be_null, Toast.LENGTH_LONG);
            return;
        }
        dialog.dismiss();
        // The map's list dialog is closed without its dismiss listener; RefreshDialogRunnable
        // restores it when reopening.
        owner.dialog.setDismissListener(null);
        owner.dialog.dismiss();
        String key = owner.name;
        // The member is looked up under the original key, while newKey is the key the result is
        // stored under.
        WfData member = owner.mapValue.getMember((String) owner.keys.get(index));
        // The option dialog is titled with the map's name and starts from the existing member, so
        // it edits that value rather than starting empty.
        TaskUtils.showOptionDialog(
                key,
                member,
                owner.activity,
                arg,
                owner.workflow,
                owner.taskContext,
                new RefreshDataCallback(this, newKey));
    }
}
