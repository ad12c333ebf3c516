/*
 * Listener for the similar-site results panel opened by ResultActionListener.searchSimilar. The
 * settings action hands the results to the main UI and closes both panels. Search clicks are
 * routed back through the panel's result listener, and picking an item opens its title2 URL in the
 * web plugin.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.widget.Toast;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.capture.CandidateData;

import app.realtime.search.RealTimeSearchEngine;

import app.util2.ToastUtils;
import app.util2.TypedMap;

class SimilarSearchCallback implements TextSearchResultPanel.TextSearchListener {
    final ResultActionListener owner;
    final CandidateData candidate;

    SimilarSearchCallback(ResultActionListener owner, CandidateData candidate) {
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
        // Both search callbacks do nothing when the panel has no result listener.
        if (OcrResultPanel.getResultListener(owner.panel) != null) {
            OcrResultPanel.getResultListener(owner.panel).searchLong(candidate);
        }
    }

    @Override
    public void onSearchClick() {
        if (OcrResultPanel.getResultListener(owner.panel) != null) {
            OcrResultPanel.getResultListener(owner.panel).search(candidate);
        }
    }

    @Override
    public void onItemClick(TextSearchResultPanel.TextSearchItem item) {
        TypedMap map = new TypedMap();
        map.putValue("url", item.title2);
        // startByActivity is added only when the service is not ready; unlike WebSearchCallback,
        // the results panel is not dismissed before the result panel is confirmed with true.
        if (!FVMainUIService.getInstance().isReady()) {
            map.putValue("startByActivity", true);
        }
        FooApp.WebWidgetHelper.openPlugin("web", map);
        owner.panel.onConfirm(true);
    }

    @Override
    public void onNoResult(RealTimeSearchEngine engine, boolean isChatBot) {
        // When nothing is found, a not-found toast is shown and only the results panel is closed.
        ToastUtils.show(R.string.not_found, Toast.LENGTH_LONG);
        OcrResultPanel.getAiPanel(owner.panel).dismiss2();
    }
}
