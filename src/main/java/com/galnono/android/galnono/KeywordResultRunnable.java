package com.galnono.android.galnono;

import com.galnono.android.keywords.KeywordResultItem;

import java.util.List;

/**
 * Opens the first keyword result.
 */
class KeywordResultRunnable implements Runnable {
    final KeywordSearchListener this$0;
    final List val$list;

    KeywordResultRunnable(KeywordSearchListener keywordSearchListener, List list) {
        this.this$0 = keywordSearchListener;
        this.val$list = list;
    }

    @Override // java.lang.Runnable
    public void run() {
        GalnoNoMainUI galnoNoMainUI = this.this$0.ui;
        // Only element 0 is used and must be a KeywordResultItem. KeywordSearchListener posts this
        // only for a non-empty list.
        String str = ((KeywordResultItem) this.val$list.get(0)).path;
        KeywordSearchListener keywordSearchListener = this.this$0;
        galnoNoMainUI.openUrl(str, keywordSearchListener.keyword, null, keywordSearchListener.newTab, null, keywordSearchListener.fromSearch);
    }
}
