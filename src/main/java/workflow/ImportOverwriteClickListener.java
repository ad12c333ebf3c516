/*
 * Overwrite button of the import dialog: it closes the dialog without reporting cancellation,
 * marks the import as overwriting through the shared array, then resumes the import.
 */
package workflow;

import android.view.View;

import com.galnono.android.dialog.MessageDialog;

class ImportOverwriteClickListener implements View.OnClickListener {
    final ImportDialogRunnable owner;
    final MessageDialog dialog;
    ImportOverwriteClickListener(ImportDialogRunnable importDialogRunnable, MessageDialog msgDlg) {
        this.owner = importDialogRunnable;
        this.dialog = msgDlg;
    }

    @Override
    public void onClick(View v) {
        dialog.setDismissListener(null);
        dialog.dismiss();
        owner.overwritten[0] = true;
        owner.continueAction.run();
    }
}
