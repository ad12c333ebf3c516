/*
 * Receives the result of the FTP library download that ServerTypeDialog.showFtpDialog starts, and
 * holds that call's arguments so the same dialog can be reopened. When the download reports true,
 * it loads the plugin again. If loading still fails, it shows a download-failed toast; otherwise
 * it posts an FtpPluginRetry to the main handler.
 */
package app.netdisk.dialog;

import android.widget.Toast;
import callback.DataCallback;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.ftp.FtpPluginBridge;
import app.model.TaskContext;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Called after the FTP/SFTP library has been downloaded. Reloads the plugin and
 * retries opening the FTP config dialog on the main thread.
 */
class FtpPluginCallback implements DataCallback {

    final int protocolType;
    final String existingName;
    final TaskContext taskContext;
    final Runnable onSaved;

    FtpPluginCallback(int protocolType, String existingName, TaskContext taskContext, Runnable onSaved) {
        this.protocolType = protocolType;
        this.existingName = existingName;
        this.taskContext = taskContext;
        this.onSaved = onSaved;
    }

    @Override
    public void onData(Object key, Object vRes) {
        // vRes is cast and unboxed as a Boolean, so a null or non-Boolean value throws here. A
        // false result leaves everything as it is and shows no message.
        boolean rv = (Boolean) vRes;
        if (rv) {
            boolean ret = FtpPluginBridge.loadPlugin();
            if (!ret) {
                ToastUtils.show(ResourceUtil.getString(R.string.action_download) + "-"
                        + ResourceUtil.getString(R.string.task_fail), Toast.LENGTH_LONG);
                return;
            } else {
                // The dialog is reopened through the main handler, so it is built on the main
                // thread whichever thread delivered this callback.
                FooApp.mainHandler.post(new FtpPluginRetry(this));
            }
        }
    }
}
