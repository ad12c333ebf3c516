package app.netdisk.dialog;

/**
 * Reopens the SMB dialog when saving failed because the plugin
 * has to be downloaded first.
 */
class SmbRetryAfterPluginInstall implements Runnable {

    final SaveSmbTask saveTask;

    SmbRetryAfterPluginInstall(SaveSmbTask saveTask) {
        this.saveTask = saveTask;
    }

    @Override
    public void run() {
        SmbConfirmClickListener cl = saveTask.listener;
        // If the plugin does not load, showSmbDialog downloads the library first, then reopens the
        // dialog with these same values.
        ServerTypeDialog.showSmbDialog(cl.existingName, cl.name, cl.host,
                cl.taskContext, cl.onSaved);
    }
}
