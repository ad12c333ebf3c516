package app.netdisk.dialog;

import callback.DataCallback;
import app.model.TaskContext;

import com.galnono.android.FooApp;
import com.galnono.android.webdav.WebdavHelper;

/**
 * Called after the WebDAV library has been downloaded. Initializes the
 * WebDAV helper and retries opening the config dialog on the main thread.
 */
class WebdavLibCallback implements DataCallback {

    final String existingName;
    final boolean isYandex;
    final String url;
    final TaskContext taskContext;
    final Runnable onSaved;

    WebdavLibCallback(String existingName, boolean isYandex, String url,
                       TaskContext taskContext, Runnable onSaved) {
        this.existingName = existingName;
        this.isYandex = isYandex;
        this.url = url;
        this.taskContext = taskContext;
        this.onSaved = onSaved;
    }

    @Override
    public void onData(Object key, Object vRes) {
        // vRes must be a Boolean. A failed download or init returns with no message shown.
        boolean rv = (Boolean) vRes;
        if (rv) {
            boolean ret = WebdavHelper.init();
            if (!ret) {
                return;
            } else {
                // Posted so the dialog is built on the main thread.
                FooApp.mainHandler.post(new WebdavLibRetry(this));
            }
        }
    }
}
