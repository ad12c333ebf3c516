/*
 * Runnable that PluginLibManager.downloadLib posts to the main handler to ask the user before a
 * plugin download. It keeps every argument that startDownloadTask needs. run builds a message
 * dialog: the download button goes to PluginDownloadConfirmListener, the cancel button shows a
 * cancellation toast, and the dismiss listener reports failure to callback unless the download was
 * started.
 */
package app.util2;

import android.view.View;
import android.widget.Toast;

import callback.DataCallback;
import app.talretro.StringIds;
import app.model.TaskContext;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;

import java.io.File;

class PluginDownloadDialog implements Runnable {
    final String libName;
    final TaskContext context;
    final boolean silent;
    final File libFile;
    final File instalPath;
    final DataCallback callback;
    final boolean needUnZip;
    /**
     * True once the user has chosen to download, despite the name; PluginDownloadDismissListener
     * reads it to decide whether to report failure.
     */
    boolean cancelled;

    PluginDownloadDialog(String libName, TaskContext taskContext, boolean quiet, File file, File installFile, DataCallback dataCallback, boolean unZip) {
        this.libName = libName;
        context = taskContext;
        silent = quiet;
        libFile = file;
        instalPath = installFile;
        callback = dataCallback;
        needUnZip = unZip;
        cancelled = false;
    }

    public void run() {
        final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringIds.action_download),
                PluginLibManager.getLibDisplayName(libName) + " " + ResourceUtil.getString(StringIds.need_download_plugin), context);
        dialog.setPositiveButton(StringIds.action_download, new PluginDownloadConfirmListener(this, dialog));
        // Leaves cancelled false, so the dismiss listener reports onData(null, false) to the
        // caller.
        dialog.setNegativeButton(StringIds.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                ToastUtils.show(StringIds.task_cancel, Toast.LENGTH_LONG);
            }
        });
        dialog.setDismissListener(new PluginDownloadDismissListener(this));
        dialog.setEnableOutsideDismiss(false);
        dialog.show();
    }
}
