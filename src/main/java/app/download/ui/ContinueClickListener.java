/*
 * Handles the Continue button of ExistingFileDialog. If a task is already running for the URL, it
 * shows that task's progress; otherwise it resumes the stored item through DownloadHelper. It then
 * closes the dialog.
 */
package app.download.ui;

import android.view.View;

import app.task.DownloadTask;

import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.task.BaseTask;

class ContinueClickListener implements View.OnClickListener {
    final ExistingFileDialog owner;
    final MessageDialog dialog;
    ContinueClickListener(ExistingFileDialog owner, MessageDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        BaseTask task = DownloadTask.findByUrl(owner.request.url);
        if (task != null) {
            task.showProgressDialog(false);
        } else {
            // The true argument asks for progress notification, and the listener is the one built
            // in startDownloadRequest.
            DownloadHelper.startDownloadTask(owner.item, owner.taskContext, true, owner.listener);
        }
        dialog.dismiss();
    }
}
