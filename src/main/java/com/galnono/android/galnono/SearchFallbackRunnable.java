/*
 * Posted by KeywordSearchListener when no keyword results came back. It opens a web search for the
 * keyword with the default search engine, and titles the page with the search label followed by
 * the keyword.
 */
package com.galnono.android.galnono;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.search3.SearchEngine;
import app.search3.SearchEngineItem;
import app.search3.SearchManager;

class SearchFallbackRunnable implements Runnable {
    final KeywordSearchListener searchListener;

    SearchFallbackRunnable(KeywordSearchListener keywordSearchListener) {
        this.searchListener = keywordSearchListener;
    }

    @Override // java.lang.Runnable
    public void run() {
        SearchEngine defaultEngine = SearchManager.getInstance().getDefaultEngine();
        KeywordSearchListener keywordSearchListener = this.searchListener;
        GalnoNoMainUI galnoNoMainUI = keywordSearchListener.ui;
        String buildUrl = defaultEngine.buildUrl(keywordSearchListener.keyword);
        String query = this.searchListener.keyword;
        // For the keyword cats, the title is the action_search string, then ": ", then cats.
        String title = this.searchListener.ui.getContext().getString(R.string.action_search) + ": " + this.searchListener.keyword;
        KeywordSearchListener keywordSearchListener2 = this.searchListener;
        // The last argument is the engine's formatted suggestion only when the engine is a
        // SearchEngineItem; any other engine type passes null.
        galnoNoMainUI.openUrlWithData(buildUrl, query, title, keywordSearchListener2.newTab, null, keywordSearchListener2.fromSearch, defaultEngine instanceof SearchEngineItem ? ((SearchEngineItem) defaultEngine).formatSuggestion(this.searchListener.keyword) : null);
    }
}
