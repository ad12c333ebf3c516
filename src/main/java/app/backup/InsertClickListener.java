package app.backup;

import android.view.View;

import java.util.List;

import app.dialogs.RenameReplaceDialog;

/**
 * Confirm for the replace dialog. A null result from getReplacedNames keeps the dialog open and
 * starts nothing. Otherwise the dialog closes, the batch starts, and onDismiss runs at once.
 */
class InsertClickListener implements View.OnClickListener {
    final RenameMenuListener this$1; 
    final RenameReplaceDialog val$renameReplaceDialog; 
    InsertClickListener(RenameMenuListener menuListener, RenameReplaceDialog renameReplaceDialog) {
        this.this$1 = menuListener;
        this.val$renameReplaceDialog = renameReplaceDialog;
    }

    @Override
    public void onClick(View v) {
        List newNames = this.val$renameReplaceDialog.getReplacedNames();

        if (newNames != null) {
            this.val$renameReplaceDialog.dismiss();
            FileActions.runBatchTask(this.this$1.val$selectedFiles, newNames, this.this$1.val$taskContext, this.this$1.val$onDone);
            if (this.this$1.val$onDismiss!=null) {
                this.this$1.val$onDismiss.run();
            }
        }
    }
}
