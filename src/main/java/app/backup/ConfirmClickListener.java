package app.backup;

import android.view.View;

import java.util.List;

import app.dialogs.RenameNumberDialog;

/**
 * Confirm for the new-name dialog. A null list from buildNewNames keeps the dialog open and starts
 * nothing. Otherwise the dialog closes, the batch starts, and onDismiss runs at once without
 * waiting for the task.
 */
class ConfirmClickListener implements View.OnClickListener {
    final RenameMenuListener this$1; 
    final RenameNumberDialog val$nameInputdialog; 
    ConfirmClickListener(RenameMenuListener menuListener, RenameNumberDialog nameInputdialog) {
        this.this$1 = menuListener;
        this.val$nameInputdialog = nameInputdialog; 
    }

    @Override
    public void onClick(View v) {
        List newNames = this.val$nameInputdialog.buildNewNames();
        if (newNames != null) {
            this.val$nameInputdialog.dismiss();
            FileActions.runBatchTask(this.this$1.val$selectedFiles, newNames, this.this$1.val$taskContext, this.this$1.val$onDone);  //批量改名
            if (this.this$1.val$onDismiss!=null) {
                this.this$1.val$onDismiss.run();
            }
        }
    }
}
