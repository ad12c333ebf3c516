package com.galnono.android.galnono;

import com.galnono.android.FooApp;
import com.galnono.android.keywords.KeywordList;

import java.util.List;

/**
 * Receives keyword lookup results and turns them into an open action, on the new tab or search
 * flags given here.
 */
class KeywordSearchListener implements KeywordList.OnGetKeywordDoneListener {
    final String keyword;
    final boolean fromSearch;
    final GalnoNoMainUI ui;
    final boolean newTab;

    KeywordSearchListener(GalnoNoMainUI galnoNoMainUI, String keyword, boolean newTab, boolean fromSearch) {
        this.ui = galnoNoMainUI;
        this.keyword = keyword;
        this.newTab = newTab;
        this.fromSearch = fromSearch;
    }

    @Override
    public void onKeywordGotten(List list) {
        // A null or empty list falls back to a web search, so the keyword always leads to a page.
        // Both paths are posted to FooApp.mainHandler rather than run on the calling thread.
        if (list != null && list.size() != 0) {
            FooApp.mainHandler.post(new KeywordResultRunnable(this, list));
        } else {
            FooApp.mainHandler.post(new SearchFallbackRunnable(this));
        }
    }
}
