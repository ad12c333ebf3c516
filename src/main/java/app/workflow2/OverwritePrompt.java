/*
 * The rename step posts this to the main thread when the target already exists. It shows a dialog
 * naming the target path and holds the values both listeners read. The overwrite button renames
 * sourcePath to newName and signals once the result arrives; any other close signals at once.
 */
package app.workflow2;

import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;

class OverwritePrompt implements Runnable {
    final EventEntry entry;
    final String newName;
    final ProcessInstance process;
    final int signalId;
    final String sourcePath;
    final String targetPath;

    OverwritePrompt(final String sourcePath, final String targetPath, final String newName, final EventEntry entry, final ProcessInstance process, final int signalId) {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.newName = newName;
        this.entry = entry;
        this.process = process;
        this.signalId = signalId;
    }

    @Override
    public void run() {
        MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringResources.action_rename), FooApp.context.getString(StringResources.file_exists_overwrite_prompt_message, this.targetPath), FooApp.uiCreator);
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(StringResources.action_overwrite, new OverwriteClickListener(this, dialog));
        // Registered last; the overwrite button removes it before dismissing, so that path sends
        // only one signal.
        dialog.setDismissListener(new OverwriteDismissListener(this));
        dialog.show();
    }
}
