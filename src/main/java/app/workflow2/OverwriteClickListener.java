package app.workflow2;

import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;

/**
 * Overwrite button: closes the dialog without signalling and starts the rename. The signal then
 * comes from OverwriteDataListener.
 */
class OverwriteClickListener implements View.OnClickListener {
    final MessageDialog dialog;

    OverwriteClickListener(final OverwritePrompt prompt, final MessageDialog dialog) {
        this.prompt = prompt;
        this.dialog = dialog;
    }

    final OverwritePrompt prompt;

    @Override
    public void onClick(View button) {
        // drop the dismiss listener so closing the dialog does not signal before the rename finishes
        this.dialog.setDismissListener(null);
        this.dialog.dismiss();
        // Only the source and new name are passed. targetPath is used only for the payload.
        FooApp.WebWidgetHelper.renameFile(this.prompt.sourcePath, this.prompt.newName, new OverwriteDataListener(this));
    }
}
