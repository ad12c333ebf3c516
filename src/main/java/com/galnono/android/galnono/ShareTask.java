package com.galnono.android.galnono;

import com.galnono.android.StoragePaths;

import app.task.DownloadTask2;

/**
 * Downloads the URL to a temporary file and shares that file once the download succeeds.
 */
class ShareTask implements Runnable {
    final MainUiCallback mainUiCallback;
    final String mime;
    final String url;

    ShareTask(MainUiCallback mainUiCallback, String mime, String url) {
        this.mainUiCallback = mainUiCallback;
        this.mime = mime;
        this.url = url;
    }

    @Override
    public void run() {
        // Named by millisecond time, e.g. tmpDir + "/fvtmp-123456".
        String tmpPath = StoragePaths.tmpDir + "/fvtmp-" + System.currentTimeMillis();
        // Any image/ type, e.g. image/png, gets ".jpg"; other types get no extension.
        if (this.mime != null && this.mime.startsWith("image/")) {
            tmpPath = tmpPath + ".jpg";
        }
        DownloadTask2 downloadTask2 = new DownloadTask2(this.url, tmpPath, null, GalnoNoMainUI.menuHelperOf(this.mainUiCallback.owner), false, "galnono", null, null);
        // The task shows no result of its own; the share chooser follows instead.
        downloadTask2.setShowResult(false);
        downloadTask2.addTaskStatusChangeListener(new ShareStatusListener(this, tmpPath));
        downloadTask2.start();
    }
}
