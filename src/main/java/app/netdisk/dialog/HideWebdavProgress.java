package app.netdisk.dialog;

/**
 * Hides the progress bar after a failed WebDAV save.
 */
class HideWebdavProgress implements Runnable {

    final SaveWebdavTask saveTask;

    HideWebdavProgress(SaveWebdavTask saveTask) {
        this.saveTask = saveTask;
    }

    @Override
    public void run() {
        // Only the progress is hidden. The dialog stays open for another try.
        saveTask.listener.dialog.showProgress(false);
    }
}
