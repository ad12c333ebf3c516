/*
 * Builds a message dialog for a stored DownloadItem. startDownloadRequest posts it to the main
 * handler when a failed request matches that item. The dialog offers Open or Continue, Redownload
 * and Cancel, and each button dismisses it. ContinueClickListener, RedownloadClickListener and
 * RestartDownloadTask read its fields through their owner reference. The notifyTaskStart before
 * showing is balanced by notifyTaskEnd in the dismiss listener.
 */
package app.download.ui;

import android.view.View;

import app.backup.FileActions;
import app.talretro.StringIds;
import app.model.TaskContext;
import app.util2.FileUtils;
import app.util2.ResourceUtil;

import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.modules.downloadmgr.DownloadItem;
import com.galnono.android.task.TaskStatusListener;

import app.util2.AndroidUtils;

class ExistingFileDialog implements Runnable{
    final DownloadItem item;
    final TaskContext taskContext;
    final DownloadHelper.DownloadRequest request;
    final TaskStatusListener listener;
    ExistingFileDialog(DownloadItem item, TaskContext taskContext, DownloadHelper.DownloadRequest request, TaskStatusListener listener) {
        this.item = item;
        this.taskContext = taskContext;
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void run() {
        final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringIds.action_hint),
                ResourceUtil.getString(StringIds.action_download) + ":\n" + item.name + "\n" + ResourceUtil.getString(StringIds.already_exists), taskContext);


        // status 3: completed
        if (item.status == 3 && FileUtils.fileExists(item.destFile)) {
            // Open is offered only when the item is complete and its file is still on disk; a
            // completed item whose file is gone gets Continue instead.
            dialog.setPositiveButton(ResourceUtil.getString(StringIds.action_open), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileActions.openFile(item.destFile);
                    dialog.dismiss();
                }
            });
        } else {
            dialog.setPositiveButton(ResourceUtil.getString(StringIds.button_continue), new ContinueClickListener(this, dialog));
        }
        // Redownload is offered in both cases and starts the delete-then-restart chain.
        dialog.setMiddleButton(ResourceUtil.getString(StringIds.re_download), new RedownloadClickListener(this, dialog));
        dialog.setNegativeButton(ResourceUtil.getString(StringIds.button_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                AndroidUtils.notifyTaskEnd();
            }
        });
        AndroidUtils.notifyTaskStart();
        dialog.show();
    }


}
