package com.galnono.android.galnono;

import app.download.ui.DownloadHelper;
import app.task.DownloadTask2;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;

/**
 * Starts a download for a URL, either through a download task or through the default download
 * helper.
 */
class SaveUrlTask implements Runnable {
    final MainUiCallback this$1;
    final String val$category;
    final String val$extra;
    final String val$fileName;
    final String val$referer;
    final String val$url;
    final boolean val$useDefaultDl;

    SaveUrlTask(MainUiCallback mainUiCallback, String url, boolean useDefaultDl, String fileName, String category, String referer, String extra) {
        this.this$1 = mainUiCallback;
        this.val$url = url;
        this.val$useDefaultDl = useDefaultDl;
        this.val$fileName = fileName;
        this.val$category = category;
        this.val$referer = referer;
        this.val$extra = extra;
    }

    @Override
    public void run() {
        // A null URL is never treated as a data URI and follows the default-downloader setting.
        boolean hasFileName = true;
        // base64 data URIs always go through the download task
        boolean isBase64Data = this.val$url != null && this.val$url.startsWith("data:") && this.val$url.contains("base64");
        // The download task is used when the default downloader is off or for base64 data URIs;
        // "data:image/png;base64,…" never reaches the helper.
        if (!this.val$useDefaultDl || isBase64Data) {
            // An empty file name selects the constructor that passes null for the name.
            if (AndroidUtils.isEmpty(this.val$fileName)) {
                hasFileName = false;
            }
            (hasFileName ? new DownloadTask2(this.val$url, this.val$fileName, null, GalnoNoMainUI.menuHelperOf(this.this$1.owner), false, this.val$category, this.val$extra, this.val$referer) : new DownloadTask2(this.val$url, null, true, GalnoNoMainUI.menuHelperOf(this.this$1.owner), false, this.val$category, this.val$extra, this.val$referer)).start();
            return;
        }
        DownloadHelper.download(this.val$url, PathUtils2.getName(this.val$fileName), GalnoNoMainUI.menuHelperOf(this.this$1.owner), false, true, this.val$category, 0L, this.val$referer);
    }
}
