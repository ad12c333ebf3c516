package app.backup;

import android.view.View;

import com.galnono.android.dialog.ChoiceDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.item.FileItem2;

/**
 * Changes the case of each selected file's base name and leaves the extension as it was. Example
 * with "My File.TXT": choice 0 gives "MY FILE.TXT", choice 1 "my file.TXT", and any other choice
 * "My file.TXT".
 */
class CaseClickListener implements View.OnClickListener {

    final RenameMenuListener this$1; 
    final ChoiceDialog val$caseDialog;

    CaseClickListener(RenameMenuListener menuListener, ChoiceDialog choiceDialog) {
        this.this$1 = menuListener;
        this.val$caseDialog = choiceDialog; 
    }

    @Override
    public void onClick(View v) {
        List caseNewNames = new ArrayList();
        int currentChoice = this.val$caseDialog.getCurrentChoice();

        Iterator iterator;

        if (currentChoice == 0) {
            iterator = this.this$1.val$selectedFiles.iterator();

            while (iterator.hasNext()) {
                FileItem2 fileItem = (FileItem2) iterator.next();
                String[] parts = FileActions.splitNameAndExtension(fileItem);

                caseNewNames.add(parts[0].toUpperCase() + parts[1]);
            }

        } else if (currentChoice == 1) {
            iterator = this.this$1.val$selectedFiles.iterator();

            while (iterator.hasNext()) {
                FileItem2 fileItem = (FileItem2) iterator.next();
                String[] parts = FileActions.splitNameAndExtension(fileItem);
                caseNewNames.add(parts[0].toLowerCase() + parts[1]);
            }
        } else {
            iterator = this.this$1.val$selectedFiles.iterator();

            while (iterator.hasNext()) {
                FileItem2 fileItem = (FileItem2) iterator.next();
                String[] parts = FileActions.splitNameAndExtension(fileItem);

                // names such as ".nomedia" have an empty base part
                if (parts[0].isEmpty()) {
                    caseNewNames.add(parts[0] + parts[1]);
                } else {
                    caseNewNames.add(parts[0].substring(0, 1).toUpperCase() + parts[0].substring(1).toLowerCase() + parts[1]);
                }
            }
        }
        this.val$caseDialog.dismiss();
        // caseNewNames holds one name per file, in selectedFiles order. onDismiss runs right after
        // the start, not after the task finishes.
        FileActions.runBatchTask(this.this$1.val$selectedFiles, caseNewNames, this.this$1.val$taskContext, this.this$1.val$onDone);
        if (this.this$1.val$onDismiss!=null) {
            this.this$1.val$onDismiss.run();
        }
    }
}
