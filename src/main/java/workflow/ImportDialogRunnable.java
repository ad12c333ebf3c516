/*
 * Asks how to import an item whose name is shown as the message: overwrite, rename or cancel.
 * Overwrite sets overwritten[0] and runs continueAction; rename runs continueAction with the flag
 * left as it was; any other close reports false through resultCallback. The first two clear the
 * dismiss listener before closing, so false is not reported as well.
 */
package workflow;

import android.view.View;

import callback.DataCallback;
import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;

import app.model.TaskContext;

import app.util2.ResourceUtil;
import app.util2.StringResources;

class ImportDialogRunnable implements Runnable {
    final String itemName;
    /**
     * One-element array shared with the creator, so a flag set by the overwrite button is visible
     * after the dialog closes.
     */
    final boolean[] overwritten;
    final Runnable continueAction;
    final DataCallback resultCallback;
    final TaskContext taskContext;
    ImportDialogRunnable(String name, TaskContext taskContext, boolean[] isOverwritten, Runnable runnable, DataCallback dataCallback) {
        this.itemName = name;
        this.taskContext = taskContext;
        this.overwritten = isOverwritten;
        this.continueAction = runnable;
        this.resultCallback = dataCallback;
    }

    @Override
    public void run() {
        String title = ResourceUtil.getString(StringResources.action_import);
        MessageDialog msgDlg = new MessageDialog(FooApp.context, title, itemName, taskContext);
        msgDlg.setPositiveButton(StringResources.action_overwrite, new ImportOverwriteClickListener(this, msgDlg));
        msgDlg.setMiddleButton(StringResources.action_rename, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                msgDlg.setDismissListener(null);
                msgDlg.dismiss();
                continueAction.run();
            }
        });
        msgDlg.setDefaultNegativeButton();
        // Fires for cancel and for any close that did not clear this listener first.
        msgDlg.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                resultCallback.onData(null, false);
            }
        });
        msgDlg.show();
    }
}
