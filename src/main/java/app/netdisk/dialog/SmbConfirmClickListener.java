/*
 * Confirm-button handler for the SMB connection dialog: on valid input it turns on progress,
 * builds the SmbConnection on the calling thread and posts a SaveSmbTask to the work handler.
 * SaveSmbTask, OnSmbSaved and SmbRetryAfterPluginInstall read its fields afterwards, so they have
 * to hold the values the dialog was opened with.
 */
package app.netdisk.dialog;

import android.view.View;

import app.model.TaskContext;
import app.smb.SmbClientDialog;
import app.smb.SmbConnection;

import com.galnono.android.FooApp;

/**
 * Handles the OK button click: validates input, builds SMB connection,
 * and saves it.
 */
class SmbConfirmClickListener implements View.OnClickListener {

    final SmbClientDialog dialog;
    final boolean isEdit;
    final String existingName;
    final Runnable onSaved;
    /**
     * name and host are the prefill values the dialog was opened with, not the current input;
     * SmbRetryAfterPluginInstall reopens the dialog with them.
     */
    final String name;
    final String host;
    /**
     * Kept so a reopened dialog runs in the same task context.
     */
    final TaskContext taskContext;

    SmbConfirmClickListener(SmbClientDialog dialog, boolean isEdit,
                             String existingName, Runnable onSaved,
                             String name, String host,
                             TaskContext taskContext) {
        this.dialog = dialog;
        this.isEdit = isEdit;
        this.existingName = existingName;
        this.onSaved = onSaved;
        this.name = name;
        this.host = host;
        this.taskContext = taskContext;
    }

    @Override
    public void onClick(View v) {
        if (!dialog.validInput())
            return;

        dialog.showProgress(true);
        final SmbConnection config = dialog.buildConnection();
        // Nothing more happens here; success or failure is reported by the runnables the task
        // posts to the main handler.
        FooApp.workHandler.post(new SaveSmbTask(this, config));
    }
}
