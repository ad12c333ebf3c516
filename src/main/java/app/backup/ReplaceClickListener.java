package app.backup;

import android.view.View;

import java.util.List;

import app.dialogs.RemoveCharDialog;

/**
 * Confirm for the remove-characters dialog. A null result from removeCharacters keeps the dialog
 * open and starts nothing. Otherwise the dialog closes, the batch starts, and onDismiss runs at
 * once.
 */
class ReplaceClickListener implements View.OnClickListener {

    final RenameMenuListener this$1; 
    final RemoveCharDialog val$renameRemoveDialog;

    ReplaceClickListener(RenameMenuListener menuListener, RemoveCharDialog renameRemoveDialog) {
        this.this$1 = menuListener;
        this.val$renameRemoveDialog = renameRemoveDialog; 
    }

    @Override
    public void onClick(View v) {
        List newNames = this.val$renameRemoveDialog.removeCharacters();

        if (newNames != null) {
            this.val$renameRemoveDialog.dismiss();
            FileActions.runBatchTask(this.this$1.val$selectedFiles, newNames, this.this$1.val$taskContext, this.this$1.val$onDone);
            if (this.this$1.val$onDismiss!=null) {
                this.this$1.val$onDismiss.run();
            }
        }
    }
}
