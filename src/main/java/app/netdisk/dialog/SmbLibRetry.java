package app.netdisk.dialog;

/**
 * Reopens the SMB dialog on the main thread once the SMB library has been
 * downloaded and the plugin loaded.
 */
class SmbLibRetry implements Runnable {

    final SmbLibCallback callback;

    SmbLibRetry(SmbLibCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Passes the same arguments, so prefilled name and host survive the download.
        ServerTypeDialog.showSmbDialog(callback.existingName, callback.name,
                callback.host, callback.taskContext, callback.onSaved);
    }
}
