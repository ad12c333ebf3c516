/*
 * Merges keyword matches into the widget's adapter list on the main thread, holding a lock on the
 * adapter. The batch is applied only while the callback's folder still equals the loader's current
 * path, compared ignoring case. Either way, the adapter and previewUI, when present, are told to
 * refresh.
 */
package com.galnono.android.modules.fs.ui.widget;

import app.item.FileItem2;

import java.util.List;

class KeywordUpdateTask implements Runnable {
    final KeywordCallback callback;
    final List<FileItem2> results;

    KeywordUpdateTask(KeywordCallback callback, List<FileItem2> results) {
        this.callback = callback;
        this.results = results;
    }

    @Override
    public void run() {
        synchronized (callback.previewWidget.adapter) {
            List<FileItem2> dataList = callback.previewWidget.getAdapterList();
            if (dataList == null) {
                // With no list to merge into, nothing is notified.
                return;
            }
            if (callback.path.equalsIgnoreCase(callback.previewWidget.fileLoader.getCurrentPath())) {
                // keyword matches go before the entries already listed
                results.addAll(dataList);
                // results doubles as scratch space: appending the old entries and copying back
                // puts the matches first, so [m1] with [a, b] becomes [m1, a, b].
                dataList.clear();
                dataList.addAll(results);
            }
            callback.previewWidget.adapter.notifyDataSetChanged();
            if (callback.previewWidget.previewUI != null) {
                callback.previewWidget.previewUI.notifyAdapterChanged();
            }
        }
    }
}
