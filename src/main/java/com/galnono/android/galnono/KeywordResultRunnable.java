/*
 * Posted by KeywordSearchListener when the keyword lookup returns items. It opens the first
 * result's path in the UI, passing along the keyword and the listener's new-tab and from-search
 * flags.
 */
package com.galnono.android.galnono;

import com.galnono.android.keywords.KeywordResultItem;

import java.util.List;

class KeywordResultRunnable implements Runnable {
    final KeywordSearchListener searchListener;
    final List results;

    KeywordResultRunnable(KeywordSearchListener keywordSearchListener, List list) {
        this.searchListener = keywordSearchListener;
        this.results = list;
    }

    @Override // java.lang.Runnable
    public void run() {
        GalnoNoMainUI galnoNoMainUI = this.searchListener.ui;
        // Only the first item is used; the listener posts this runnable only for a non-null,
        // non-empty list.
        String path = ((KeywordResultItem) this.results.get(0)).path;
        KeywordSearchListener keywordSearchListener = this.searchListener;
        galnoNoMainUI.openUrl(path, keywordSearchListener.keyword, null, keywordSearchListener.newTab, null, keywordSearchListener.fromSearch);
    }
}
