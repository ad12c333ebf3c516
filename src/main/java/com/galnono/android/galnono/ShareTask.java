package com.galnono.android.galnono;

import com.galnono.android.StoragePaths;

import app.task.DownloadTask2;

/**
 * Downloads the URL to a temporary file and shares that file once the download succeeds.
 */
class ShareTask implements Runnable {
    final MainUiCallback this$1;
    final String val$mime;
    final String val$url;

    ShareTask(MainUiCallback mainUiCallback, String mime, String url) {
        this.this$1 = mainUiCallback;
        this.val$mime = mime;
        this.val$url = url;
    }

    @Override
    public void run() {
        // Named by millisecond time, e.g. tmpDir + "/fvtmp-123456".
        String tmpPath = StoragePaths.tmpDir + "/fvtmp-" + System.currentTimeMillis();
        // Any image/ type, e.g. image/png, gets ".jpg"; other types get no extension.
        if (this.val$mime != null && this.val$mime.startsWith("image/")) {
            tmpPath = tmpPath + ".jpg";
        }
        DownloadTask2 downloadTask2 = new DownloadTask2(this.val$url, tmpPath, null, GalnoNoMainUI.menuHelperOf(this.this$1.owner), false, "galnono", null, null);
        // The task shows no result of its own; the share chooser follows instead.
        downloadTask2.setShowResult(false);
        downloadTask2.addTaskStatusChangeListener(new ShareStatusListener(this, tmpPath));
        downloadTask2.start();
    }
}
