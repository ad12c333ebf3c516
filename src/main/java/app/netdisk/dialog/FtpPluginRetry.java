package app.netdisk.dialog;

/**
 * Reopens the FTP/SFTP config dialog on the main thread once the FTP library
 * has been downloaded and loaded.
 */
class FtpPluginRetry implements Runnable {

    final FtpPluginCallback callback;

    FtpPluginRetry(FtpPluginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Goes back through showFtpDialog, which loads the plugin again before showing the dialog.
        ServerTypeDialog.showFtpDialog(callback.protocolType,
                callback.existingName, callback.taskContext, callback.onSaved);
    }
}
