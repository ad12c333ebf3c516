/*
 * Closes the message dialog passed in when the clicked view reports a click; the owning task is
 * kept alongside the dialog.
 */
package app.workflow2;

import android.view.View;

import com.galnono.android.dialog.MessageDialog;

class DismissClickListener implements android.view.View.OnClickListener {
    final MessageDialog dialog;
    final ShowDialogTask task;

    DismissClickListener(ShowDialogTask task, MessageDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
    }
}
