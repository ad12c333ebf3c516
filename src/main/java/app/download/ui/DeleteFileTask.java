/*
 * Runs off the main thread after Redownload is pressed. It removes the item's temp file and the
 * item itself, then hands the restart to RestartDownloadTask on the main thread.
 */
package app.download.ui;

import com.galnono.android.FooApp;

class DeleteFileTask implements Runnable {
    final RedownloadClickListener clickListener;
    DeleteFileTask(RedownloadClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        //delete temp file
        clickListener.owner.item.deleteTempFile();
        clickListener.owner.item.delete();
        FooApp.mainHandler.post(new RestartDownloadTask(this));
    }
}
