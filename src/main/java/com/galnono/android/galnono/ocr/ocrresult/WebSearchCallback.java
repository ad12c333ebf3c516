/*
 * Listener for the real-time text search panel opened by ResultActionListener.search. It handles
 * settings and long-click the same way as SimilarSearchCallback. A plain search click and an empty
 * result both finish through callFinishWithResult, and each of them, like an item click, dismisses
 * the results panel.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.FVMainUIService;

import app.capture.CandidateData;

import app.realtime.search.RealTimeSearchEngine;

import app.search3.SearchEngine;
import app.search3.SearchManager;

import app.util2.TypedMap;

class WebSearchCallback implements TextSearchResultPanel.TextSearchListener {
    final ResultActionListener owner;
    final CandidateData candidate;

    WebSearchCallback(ResultActionListener owner, CandidateData candidate) {
        this.owner = owner;
        this.candidate = candidate;
    }

    @Override
    public void onSettings() {
        OcrResultPanel.getAiPanel(owner.panel).openInMainUi();
        OcrResultPanel.getAiPanel(owner.panel).dismiss2();
        owner.panel.dismissPanel(false, true);
    }

    @Override
    public void onSearchLongClick() {
        if (OcrResultPanel.getResultListener(owner.panel) != null) {
            OcrResultPanel.getResultListener(owner.panel).searchLong(candidate);
        }
    }

    @Override
    public void onSearchClick() {
        // A search click finishes with a null engine, then closes the results panel.
        OcrResultPanel.callFinishWithResult(this.owner.panel, this.candidate, null);
        OcrResultPanel.getAiPanel(this.owner.panel).dismiss2();
    }

    @Override
    public void onItemClick(TextSearchResultPanel.TextSearchItem item) {
        TypedMap map = new TypedMap();
        map.putValue("url", item.title2);
        // startByActivity is added only when the service is not ready; the results panel is closed
        // before the result panel is confirmed with true.
        if (!FVMainUIService.getInstance().isReady()) {
            map.putValue("startByActivity", true);
        }
        FooApp.WebWidgetHelper.openPlugin("web", map);
        OcrResultPanel.getAiPanel(this.owner.panel).dismiss2();
        this.owner.panel.onConfirm(true);
    }

    @Override
    public void onNoResult(RealTimeSearchEngine engine, boolean isTranslate) {
        // Only when isTranslate is set is the SearchManager engine with the same name looked up
        // and passed on. For example, a no-result from a translate engine keeps that engine, while
        // any other no-result passes null.
        SearchEngine engine2 = null;
        if (isTranslate) {
            engine2 = SearchManager.getInstance().getEngine(engine.getName());
        }
        OcrResultPanel.callFinishWithResult(this.owner.panel, this.candidate, engine2);
        OcrResultPanel.getAiPanel(this.owner.panel).dismiss2();
    }
}
