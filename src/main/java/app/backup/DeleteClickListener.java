package app.backup;

import android.view.View;

import java.util.List;

import app.dialogs.RenameInsertDialog;

/**
 * Confirm for the insert dialog. A null result from buildNewNames keeps the dialog open and starts
 * nothing. Otherwise the dialog closes, the batch starts, and onDismiss runs without waiting for
 * the task.
 */
class DeleteClickListener implements View.OnClickListener {
    final RenameMenuListener this$1; 
    final RenameInsertDialog val$renameInsertDialog; 
    DeleteClickListener(RenameMenuListener menuListener, RenameInsertDialog renameInsertDialog) {
        this.this$1 = menuListener;
        this.val$renameInsertDialog = renameInsertDialog;
    }

    @Override
    public void onClick(View v) {

        List newNames = this.val$renameInsertDialog.buildNewNames();

        if (newNames != null) {
            this.val$renameInsertDialog.dismiss();
            FileActions.runBatchTask(this.this$1.val$selectedFiles, newNames, this.this$1.val$taskContext, this.this$1.val$onDone);
            if (this.this$1.val$onDismiss!=null) {
                this.this$1.val$onDismiss.run();
            }
        }
    }
}
