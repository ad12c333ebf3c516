package com.galnono.android.modules.fs.ui.widget;

import app.item.FileItem2;
import app.task.DeepSearchTask;
import com.galnono.android.FooApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Deep search results for the folder captured at start. Empty batches are dropped; others are
 * copied and posted to FooApp.mainHandler.
 */
class ListTaskCallback implements DeepSearchTask.SearchListener {
    final PreviewWidget previewWidget;
    final String path;

    ListTaskCallback(PreviewWidget previewWidget, String path) {
        this.previewWidget = previewWidget;
        this.path = path;
    }

    @Override
    public void onResults(final List files) {
        if (files.isEmpty()) {
            return;
        }
        final List<FileItem2> results = new ArrayList<>();
        results.addAll(files);
        FooApp.mainHandler.post(new ListUpdateTask(this, results));
    }
}
