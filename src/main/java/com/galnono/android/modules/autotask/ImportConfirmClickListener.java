/*
 * Handles the confirm button of the import dialog: it closes the dialog and passes the save to an
 * ImportTaskRunnable on the work handler, so writing the imported files happens off the main
 * thread.
 */
package com.galnono.android.modules.autotask;

import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;

class ImportConfirmClickListener implements View.OnClickListener {
    final ImportConfirmDialogRunnable dialogRunnable;
    final MessageDialog dialog;

    ImportConfirmClickListener(ImportConfirmDialogRunnable dialogRunnable, MessageDialog dialog) {
        this.dialogRunnable = dialogRunnable;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        FooApp.workHandler.post(new ImportTaskRunnable(this));
    }
}
