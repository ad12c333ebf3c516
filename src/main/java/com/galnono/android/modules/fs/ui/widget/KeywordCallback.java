/*
 * Turns keyword lookup results for a folder into FileItem2 entries, skipping any result whose path
 * FileItem2.create rejects with null. It then posts the list to the main handler as a
 * KeywordUpdateTask.
 */
package com.galnono.android.modules.fs.ui.widget;

import com.galnono.android.FooApp;
import com.galnono.android.keywords.KeywordList;
import com.galnono.android.keywords.KeywordResultItem;

import app.item.FileItem2;

import java.util.ArrayList;
import java.util.List;

class KeywordCallback implements KeywordList.OnGetKeywordDoneListener {
    final PreviewWidget previewWidget;
    final String path;

    KeywordCallback(PreviewWidget previewWidget, String path) {
        this.previewWidget = previewWidget;
        this.path = path;
    }

    @Override
    public void onKeywordGotten(List results) {
        final List<FileItem2> all = new ArrayList<>();
        for (KeywordResultItem it : (List<KeywordResultItem>) results) {
            FileItem2 fi = FileItem2.create(it.path);
            if (fi != null) {
                all.add(fi);
            }
        }
        // The captured path travels with the batch so the update task can drop it if the widget
        // has moved on to another folder.
        FooApp.mainHandler.post(new KeywordUpdateTask(this, all));

    }
}
