/*
 * Positive-button handler of the uninstall confirmation dialog. It closes the dialog and posts an
 * UninstallResultTask to FooApp.workHandler, which reads the items through this listener's task
 * field.
 */
package app.actions;

import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;

class UninstallClickListener implements View.OnClickListener {

    final UninstallTask task;

    final MessageDialog dialog;

    UninstallClickListener(UninstallTask uninstallTask, MessageDialog messageDialog) {
        task = uninstallTask;
        dialog = messageDialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        FooApp.workHandler.post(new UninstallResultTask(this));
    }


}
