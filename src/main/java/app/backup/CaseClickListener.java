/*
 * Applies the case conversion picked in the three-item dialog to every selected file's base name
 * and leaves each extension as it was. It then closes the dialog and hands the selected files and
 * the new names to FileActions.runBatchTask. The menu's onDismiss callback runs after the task has
 * been started.
 */
package app.backup;

import android.view.View;

import com.galnono.android.dialog.ChoiceDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.item.FileItem2;

class CaseClickListener implements View.OnClickListener {

    final RenameMenuListener renameMenuListener; 
    final ChoiceDialog caseDialog;

    CaseClickListener(RenameMenuListener menuListener, ChoiceDialog choiceDialog) {
        this.renameMenuListener = menuListener;
        this.caseDialog = choiceDialog; 
    }

    @Override
    public void onClick(View v) {
        List caseNewNames = new ArrayList();
        // Index 0 maps to upper case, 1 to lower case and any other value to a capital first
        // letter. This matches the order "NAME", "name", "Name" in which RenameMenuListener fills
        // the dialog.
        int currentChoice = this.caseDialog.getCurrentChoice();

        Iterator iterator;

        if (currentChoice == 0) {
            iterator = this.renameMenuListener.selectedFiles.iterator();

            while (iterator.hasNext()) {
                FileItem2 fileItem = (FileItem2) iterator.next();
                // The extension part keeps its case in every branch, so "Report.TXT" becomes
                // "REPORT.TXT" or "report.TXT".
                String[] parts = FileActions.splitNameAndExtension(fileItem);

                caseNewNames.add(parts[0].toUpperCase() + parts[1]);
            }

        } else if (currentChoice == 1) {
            iterator = this.renameMenuListener.selectedFiles.iterator();

            while (iterator.hasNext()) {
                FileItem2 fileItem = (FileItem2) iterator.next();
                String[] parts = FileActions.splitNameAndExtension(fileItem);
                caseNewNames.add(parts[0].toLowerCase() + parts[1]);
            }
        } else {
            iterator = this.renameMenuListener.selectedFiles.iterator();

            while (iterator.hasNext()) {
                FileItem2 fileItem = (FileItem2) iterator.next();
                String[] parts = FileActions.splitNameAndExtension(fileItem);

                // names such as ".nomedia" have an empty base part
                if (parts[0].isEmpty()) {
                    caseNewNames.add(parts[0] + parts[1]);
                } else {
                    // Only the first character is raised and the rest lowered, so "myFILE.TXT"
                    // becomes "Myfile.TXT".
                    caseNewNames.add(parts[0].substring(0, 1).toUpperCase() + parts[0].substring(1).toLowerCase() + parts[1]);
                }
            }
        }
        this.caseDialog.dismiss();
        // Names are added in the order the files are iterated, so the i-th name pairs with the
        // i-th selected file.
        FileActions.runBatchTask(this.renameMenuListener.selectedFiles, caseNewNames, this.renameMenuListener.taskContext, this.renameMenuListener.onDone);
        if (this.renameMenuListener.onDismiss!=null) {
            this.renameMenuListener.onDismiss.run();
        }
    }
}
