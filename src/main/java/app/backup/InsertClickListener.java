/*
 * Confirm handler for the replace dialog. It takes the replaced names and, only when the list is
 * not null, closes the dialog, starts the batch rename over the menu's selected files and runs the
 * menu's onDismiss callback.
 */
package app.backup;

import android.view.View;

import java.util.List;

import app.dialogs.RenameReplaceDialog;

class InsertClickListener implements View.OnClickListener {
    final RenameMenuListener renameMenuListener; 
    final RenameReplaceDialog renameReplaceDialog; 
    InsertClickListener(RenameMenuListener menuListener, RenameReplaceDialog renameReplaceDialog) {
        this.renameMenuListener = menuListener;
        this.renameReplaceDialog = renameReplaceDialog;
    }

    @Override
    public void onClick(View v) {
        List newNames = this.renameReplaceDialog.getReplacedNames();

        // A null list keeps the dialog open with nothing renamed.
        if (newNames != null) {
            this.renameReplaceDialog.dismiss();
            FileActions.runBatchTask(this.renameMenuListener.selectedFiles, newNames, this.renameMenuListener.taskContext, this.renameMenuListener.onDone);
            if (this.renameMenuListener.onDismiss!=null) {
                this.renameMenuListener.onDismiss.run();
            }
        }
    }
}
