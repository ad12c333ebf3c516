/*
 * Receives the result of the SMB library download started by showSmbDialog and holds that call's
 * arguments. When the download reports true, it tries to load the plugin again. A failed load
 * unloads the plugin and shows a download-failed toast; a successful one posts SmbLibRetry to the
 * main handler to reopen the dialog.
 */
package app.netdisk.dialog;

import android.widget.Toast;
import callback.DataCallback;
import app.model.TaskContext;
import app.smb.SmbPluginBridge;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Called after the SMB library has been downloaded. Reloads the plugin and
 * retries opening the SMB dialog on the main thread.
 */
class SmbLibCallback implements DataCallback {

    final String existingName;
    final String name;
    final String host;
    final TaskContext taskContext;
    final Runnable onSaved;

    SmbLibCallback(String existingName, String name, String host,
                    TaskContext taskContext, Runnable onSaved) {
        this.existingName = existingName;
        this.name = name;
        this.host = host;
        this.taskContext = taskContext;
        this.onSaved = onSaved;
    }

    @Override
    public void onData(Object key, Object vRes) {
        // vRes is unboxed as a Boolean; a false result leaves everything unchanged and shows no
        // message.
        boolean rv = (Boolean) vRes;
        if (rv) {
            boolean ret = SmbPluginBridge.ensurePluginLoaded();
            if (!ret) {
                // Unloading after a failed load matches showSmbDialog's cleanup, so the next
                // attempt starts with the plugin unloaded.
                SmbPluginBridge.unloadPlugin();
                ToastUtils.show(ResourceUtil.getString(R.string.action_download) + "-"
                        + ResourceUtil.getString(R.string.task_fail), Toast.LENGTH_LONG);
                return;
            } else {
                // The dialog is reopened through the main handler with the stored name, host,
                // context and onSaved.
                FooApp.mainHandler.post(new SmbLibRetry(this));
            }
        }
    }
}
