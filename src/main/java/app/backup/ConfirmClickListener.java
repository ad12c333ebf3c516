/*
 * Confirm handler for the numbered new-name dialog. It asks the dialog for the new names and, only
 * when it gets a list, closes the dialog, starts the batch rename over the menu's selected files
 * and runs the menu's onDismiss callback.
 */
package app.backup;

import android.view.View;

import java.util.List;

import app.dialogs.RenameNumberDialog;

class ConfirmClickListener implements View.OnClickListener {
    final RenameMenuListener renameMenuListener; 
    final RenameNumberDialog nameInputdialog; 
    ConfirmClickListener(RenameMenuListener menuListener, RenameNumberDialog nameInputdialog) {
        this.renameMenuListener = menuListener;
        this.nameInputdialog = nameInputdialog; 
    }

    @Override
    public void onClick(View v) {
        List newNames = this.nameInputdialog.buildNewNames();
        // A null list leaves the dialog open and renames nothing.
        if (newNames != null) {
            this.nameInputdialog.dismiss();
            FileActions.runBatchTask(this.renameMenuListener.selectedFiles, newNames, this.renameMenuListener.taskContext, this.renameMenuListener.onDone);  //批量改名
            if (this.renameMenuListener.onDismiss!=null) {
                this.renameMenuListener.onDismiss.run();
            }
        }
    }
}
