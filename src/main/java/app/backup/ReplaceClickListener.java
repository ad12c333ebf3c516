/*
 * Confirm handler for the remove-characters dialog. When removeCharacters returns a list, it
 * closes the dialog, runs the batch rename over the menu's selected files and then calls the
 * menu's onDismiss callback.
 */
package app.backup;

import android.view.View;

import java.util.List;

import app.dialogs.RemoveCharDialog;

class ReplaceClickListener implements View.OnClickListener {

    final RenameMenuListener renameMenuListener; 
    final RemoveCharDialog renameRemoveDialog;

    ReplaceClickListener(RenameMenuListener menuListener, RemoveCharDialog renameRemoveDialog) {
        this.renameMenuListener = menuListener;
        this.renameRemoveDialog = renameRemoveDialog; 
    }

    @Override
    public void onClick(View v) {
        List newNames = this.renameRemoveDialog.removeCharacters();

        // A null result leaves the dialog showing and starts no task.
        if (newNames != null) {
            this.renameRemoveDialog.dismiss();
            FileActions.runBatchTask(this.renameMenuListener.selectedFiles, newNames, this.renameMenuListener.taskContext, this.renameMenuListener.onDone);
            if (this.renameMenuListener.onDismiss!=null) {
                this.renameMenuListener.onDismiss.run();
            }
        }
    }
}
