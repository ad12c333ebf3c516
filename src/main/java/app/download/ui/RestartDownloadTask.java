/*
 * Last Redownload step, on the main thread. It starts a fresh download of the same URL and name
 * through DownloadHelper.download, with failed set and createBy taken from the stored item.
 */
package app.download.ui;

class RestartDownloadTask implements Runnable {
    final DeleteFileTask deleteTask;
    RestartDownloadTask(DeleteFileTask deleteTask) {
        this.deleteTask = deleteTask;
    }

    @Override
    public void run() {
        DownloadHelper.DownloadRequest request = deleteTask.clickListener.owner.request;
        String fileName = request.fileName;
        DownloadHelper.download(request.url, fileName, deleteTask.clickListener.owner.taskContext, request.trustAll, true, deleteTask.clickListener.owner.item.createBy, request.length, request.refUrl);
    }
}
