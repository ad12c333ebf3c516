package app.netdisk.dialog;

/**
 * Hides the progress bar after a failed FTP save.
 */
class HideFtpProgress implements Runnable {

    final SaveFtpTask saveTask;

    HideFtpProgress(SaveFtpTask saveTask) {
        this.saveTask = saveTask;
    }

    @Override
    public void run() {
        // Only the progress is hidden. The dialog stays open so input can be corrected.
        saveTask.listener.dialog.showProgress(false);
    }
}
