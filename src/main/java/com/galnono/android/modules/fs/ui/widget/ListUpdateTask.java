/*
 * Applies deep search batches on the main thread, holding the adapter lock. It appends results
 * after the existing entries, but only while the captured folder equals the loader's current path,
 * ignoring case. The adapter and previewUI, when present, are notified even when the batch is
 * dropped.
 */
package com.galnono.android.modules.fs.ui.widget;

import app.item.FileItem2;

import java.util.List;

class ListUpdateTask implements Runnable {
    final ListTaskCallback callback;
    final List<FileItem2> results;

    ListUpdateTask(ListTaskCallback callback, List<FileItem2> results) {
        this.callback = callback;
        this.results = results;
    }

    @Override
    public void run() {
        synchronized (callback.previewWidget.adapter) {
            List<FileItem2> dataList = callback.previewWidget.getAdapterList();
            if (dataList == null) {
                return;
            }
            if (callback.path.equalsIgnoreCase(callback.previewWidget.fileLoader.getCurrentPath())) {
                dataList.addAll(results);
            }
            callback.previewWidget.adapter.notifyDataSetChanged();
            if (callback.previewWidget.previewUI != null) {
                callback.previewWidget.previewUI.notifyAdapterChanged();
            }
        }
    }
}
