/*
 * Dispatches a tap in the batch-rename menu to the matching sub-dialog and holds the state that
 * the sub-dialogs' confirm handlers read back. onClick compares the tapped label with the stored
 * labels, builds the chosen dialog with the selected files and task context, attaches that
 * dialog's confirm handler and shows it, then closes the menu. The confirm handlers take
 * selectedFiles, taskContext, onDone and onDismiss from this object when they start the batch
 * rename.
 */
package app.backup;

import android.content.Context;
import android.content.DialogInterface;

import com.galnono.android.dialog.ChoiceDialog;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.RemoveCharDialog;
import app.dialogs.RenameInsertDialog;
import app.dialogs.RenameNumberDialog;
import app.dialogs.RenameReplaceDialog;
import app.talretro.StringIds;
import app.model.TaskContext;
import app.util2.ResourceUtil;

class RenameMenuListener implements DialogInterface.OnClickListener {
    final String newName;
    /**
     * Labels in menu order; which indexes into this list, so it must be the same list the menu
     * dialog shows.
     */
    final List menuItems;
    final Context context;
    /**
     * Files to rename; every sub-dialog and confirm handler works from this same list, and each
     * name list is paired with it by position.
     */
    final List selectedFiles; 
    final TaskContext taskContext; 
    final Runnable onDone; 
    final Runnable onDismiss;
    final String removeCharacter;
    final String replaceCharacter;
    final String insertCharacters;
    final ChoiceDialog menuDialog; 
    RenameMenuListener(String newName, List menuItems, Context context, List selectedFiles, TaskContext taskContext, Runnable onDone,Runnable onDismiss, String removeCharacter, String replaceCharacter, String insertCharacters, ChoiceDialog choiceDialog) {
        this.newName = newName;
        this.menuItems = menuItems;
        this.context = context;
        this.selectedFiles = selectedFiles;
        this.taskContext = taskContext;
        this.onDone = onDone;
        this.onDismiss=onDismiss;
        this.removeCharacter = removeCharacter;
        this.replaceCharacter = replaceCharacter;
        this.insertCharacters = insertCharacters;
         this.menuDialog = choiceDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Matching is by label text rather than position, so the labels must differ from each
        // other. A label that matches none opens nothing, but the menu still closes.
        if (this.newName.equals(this.menuItems.get(which))) {
            RenameNumberDialog nameInputdialog = new RenameNumberDialog(this.context, this.newName, this.selectedFiles, this.taskContext);
            nameInputdialog.setDefaultNegativeButton();
            nameInputdialog.setPositiveButton(ResourceUtil.getString(StringIds.button_confirm), new ConfirmClickListener(this, nameInputdialog));
            nameInputdialog.show(); 
        } else if (ResourceUtil.getString(StringIds.rename_convert_case).equals(this.menuItems.get(which))) {
            final ChoiceDialog choiceDialog = new ChoiceDialog(this.context, (String)this.menuItems.get(which), this.taskContext); 
            List items = new ArrayList();
            // The order of these three entries fixes the indices that CaseClickListener maps to
            // upper, lower and capitalised case.
            items.add("NAME");
            items.add("name");
            items.add("Name");
            // No item listener is set; the pick is read through getCurrentChoice when confirm is
            // pressed.
            choiceDialog.setSingleChoiceItems(items, 0, null);  
            choiceDialog.setShowRadio(true);
            choiceDialog.setDefaultNegativeButton();
            choiceDialog.setPositiveButton(StringIds.button_confirm, new CaseClickListener(this, choiceDialog));  
            choiceDialog.show();
        } else if (this.removeCharacter.equals(this.menuItems.get(which))){
            RemoveCharDialog renameRemoveDialog = new RemoveCharDialog(this.context, this.removeCharacter, this.selectedFiles, this.taskContext);
            renameRemoveDialog.setDefaultNegativeButton();
            renameRemoveDialog.setPositiveButton(ResourceUtil.getString(StringIds.button_confirm), new ReplaceClickListener(this, renameRemoveDialog));
            renameRemoveDialog.show();
        } else if (this.replaceCharacter.equals(this.menuItems.get(which))){
            RenameReplaceDialog renameReplaceDialog = new RenameReplaceDialog(this.context, this.replaceCharacter, this.selectedFiles, this.taskContext);
            renameReplaceDialog.setDefaultNegativeButton();
            renameReplaceDialog.setPositiveButton(ResourceUtil.getString(StringIds.button_confirm), new InsertClickListener(this, renameReplaceDialog));
            renameReplaceDialog.show();
        } else if (this.insertCharacters.equals(this.menuItems.get(which))) {
            RenameInsertDialog renameInsertDialog = new RenameInsertDialog(this.context, this.insertCharacters, this.selectedFiles, this.taskContext);
            renameInsertDialog.setDefaultNegativeButton();
            renameInsertDialog.setPositiveButton(ResourceUtil.getString(StringIds.button_confirm), new DeleteClickListener(this, renameInsertDialog));
            renameInsertDialog.show(); 
        }
        // Runs for every tap, after any sub-dialog has been shown, so the menu closes whichever
        // entry was picked.
        this.menuDialog.dismiss();
    }
}
