/*
 * Confirm handler for the insert-characters dialog. Only when buildNewNames returns a list does it
 * close the dialog, pass the selected files and names to the batch rename and run the menu's
 * onDismiss callback.
 */
package app.backup;

import android.view.View;

import java.util.List;

import app.dialogs.RenameInsertDialog;

class DeleteClickListener implements View.OnClickListener {
    final RenameMenuListener renameMenuListener; 
    final RenameInsertDialog renameInsertDialog; 
    DeleteClickListener(RenameMenuListener menuListener, RenameInsertDialog renameInsertDialog) {
        this.renameMenuListener = menuListener;
        this.renameInsertDialog = renameInsertDialog;
    }

    @Override
    public void onClick(View v) {

        List newNames = this.renameInsertDialog.buildNewNames();

        // On null the dialog stays open and no task starts.
        if (newNames != null) {
            this.renameInsertDialog.dismiss();
            FileActions.runBatchTask(this.renameMenuListener.selectedFiles, newNames, this.renameMenuListener.taskContext, this.renameMenuListener.onDone);
            if (this.renameMenuListener.onDismiss!=null) {
                this.renameMenuListener.onDismiss.run();
            }
        }
    }
}
