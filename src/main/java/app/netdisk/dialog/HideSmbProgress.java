package app.netdisk.dialog;

/**
 * Hides the progress bar after a failed SMB save.
 */
class HideSmbProgress implements Runnable {

    final SaveSmbTask saveTask;

    HideSmbProgress(SaveSmbTask saveTask) {
        this.saveTask = saveTask;
    }

    @Override
    public void run() {
        // Only the progress is hidden. The dialog stays open for another try.
        saveTask.listener.dialog.showProgress(false);
    }
}
