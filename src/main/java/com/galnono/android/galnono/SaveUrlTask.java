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
    final MainUiCallback mainUiCallback;
    final String category;
    final String extra;
    final String fileName;
    final String referer;
    final String url;
    final boolean useDefaultDl;

    SaveUrlTask(MainUiCallback mainUiCallback, String url, boolean useDefaultDl, String fileName, String category, String referer, String extra) {
        this.mainUiCallback = mainUiCallback;
        this.url = url;
        this.useDefaultDl = useDefaultDl;
        this.fileName = fileName;
        this.category = category;
        this.referer = referer;
        this.extra = extra;
    }

    @Override
    public void run() {
        // A null URL is never treated as a data URI and follows the default-downloader setting.
        boolean hasFileName = true;
        // base64 data URIs always go through the download task
        boolean isBase64Data = this.url != null && this.url.startsWith("data:") && this.url.contains("base64");
        // The download task is used when the default downloader is off or for base64 data URIs;
        // "data:image/png;base64,…" never reaches the helper.
        if (!this.useDefaultDl || isBase64Data) {
            // An empty file name selects the constructor that passes null for the name.
            if (AndroidUtils.isEmpty(this.fileName)) {
                hasFileName = false;
            }
            (hasFileName ? new DownloadTask2(this.url, this.fileName, null, GalnoNoMainUI.menuHelperOf(this.mainUiCallback.owner), false, this.category, this.extra, this.referer) : new DownloadTask2(this.url, null, true, GalnoNoMainUI.menuHelperOf(this.mainUiCallback.owner), false, this.category, this.extra, this.referer)).start();
            return;
        }
        DownloadHelper.download(this.url, PathUtils2.getName(this.fileName), GalnoNoMainUI.menuHelperOf(this.mainUiCallback.owner), false, true, this.category, 0L, this.referer);
    }
}
