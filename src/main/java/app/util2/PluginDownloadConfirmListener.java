/*
 * Handles the download button of the plugin prompt. It marks the owning prompt, starts the
 * download with the arguments the prompt stored, and then closes the dialog.
 */
package app.util2;

import android.view.View;

import com.galnono.android.dialog.MessageDialog;

class PluginDownloadConfirmListener implements View.OnClickListener {
    final PluginDownloadDialog owner;
    final MessageDialog dialog;

    PluginDownloadConfirmListener(PluginDownloadDialog pluginDownloadDialog, MessageDialog messageDialog) {
        owner = pluginDownloadDialog;
        dialog = messageDialog;
    }

    @Override
    public void onClick(View view) {
        // Set before dismiss() so that the dismiss listener, which reads this flag, skips its
        // failure callback once the download has been started.
        owner.cancelled = true;
        PluginDownloadDialog pluginDownloadDialog = owner;
        PluginLibManager.startDownloadTask(pluginDownloadDialog.libName,
                pluginDownloadDialog.silent, pluginDownloadDialog.libFile, pluginDownloadDialog.instalPath,
                pluginDownloadDialog.callback, pluginDownloadDialog.needUnZip,
                pluginDownloadDialog.context);
        dialog.dismiss();
    }
}
