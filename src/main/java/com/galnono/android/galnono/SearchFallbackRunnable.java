package com.galnono.android.galnono;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.search3.SearchEngine;
import app.search3.SearchEngineItem;
import app.search3.SearchManager;

/**
 * Searches for the keyword with the current default search engine when no keyword result was
 * found.
 */
class SearchFallbackRunnable implements Runnable {
    final KeywordSearchListener this$0;

    SearchFallbackRunnable(KeywordSearchListener keywordSearchListener) {
        this.this$0 = keywordSearchListener;
    }

    @Override // java.lang.Runnable
    public void run() {
        SearchEngine defaultEngine = SearchManager.getInstance().getDefaultEngine();
        KeywordSearchListener keywordSearchListener = this.this$0;
        GalnoNoMainUI galnoNoMainUI = keywordSearchListener.ui;
        String buildUrl = defaultEngine.buildUrl(keywordSearchListener.keyword);
        String query = this.this$0.keyword;
        // The title is the action_search string, then ": ", then the keyword. For keyword "cats"
        // it ends in ": cats".
        String title = this.this$0.ui.getContext().getString(R.string.action_search) + ": " + this.this$0.keyword;
        KeywordSearchListener keywordSearchListener2 = this.this$0;
        // A formatted suggestion is passed only when the engine is a SearchEngineItem; other
        // engines pass null.
        galnoNoMainUI.openUrlWithData(buildUrl, query, title, keywordSearchListener2.newTab, null, keywordSearchListener2.fromSearch, defaultEngine instanceof SearchEngineItem ? ((SearchEngineItem) defaultEngine).formatSuggestion(this.this$0.keyword) : null);
    }
}
