package app.netdisk.dialog;

/**
 * Reopens the WebDAV/Yandex config dialog on the main thread once the
 * WebDAV library has been downloaded and initialized.
 */
class WebdavLibRetry implements Runnable {

    final WebdavLibCallback callback;

    WebdavLibRetry(WebdavLibCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // A null existingName means a new config. From the Yandex path, url carries the netdisk
        // name.
        ServerTypeDialog.showWebdavDialog(callback.existingName,
                callback.isYandex, callback.url,
                callback.taskContext, callback.onSaved);
    }
}
