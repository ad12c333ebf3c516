package com.galnono.android.galnono.ocr.ocrresult;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.FVMainUIService;

import app.capture.CandidateData;
import app.realtime.search.RealTimeSearchEngine;
import app.screenshot.ScreenshotActionListener;
import app.search3.SearchEngine;
import app.search3.SearchManager;
import app.util2.TypedMap;

/**
 * Routes actions from the text search result panel; every path except the long click dismisses the
 * similar-task panel.
 */
class TextSearchCallback implements TextSearchResultPanel.TextSearchListener {
    final TextSelectPanelListener textSelectPanelListener;
    final CandidateData candidate;
    TextSearchCallback(TextSelectPanelListener textResultDialog, CandidateData candidate) {
        this.textSelectPanelListener = textResultDialog;
        this.candidate = candidate;
    }

    @Override // TextSearchResultPanel.TextSearchListener
    public void onItemClick(TextSearchResultPanel.TextSearchItem item) {
        TypedMap m = new TypedMap();
        m.putValue("url", item.title2);
        // When the main UI service is not running, the web widget is told it was started from an
        // activity.
        if (!FVMainUIService.getInstance().isReady()) {
            m.putValue("startByActivity", Boolean.TRUE);
        }
        FooApp.WebWidgetHelper.openPlugin("web", m);
        TextResultDialog.getSimilarTask(this.textSelectPanelListener.dialog).dismiss2();
        this.textSelectPanelListener.dialog.setLoading(true);
    }

    @Override // TextSearchResultPanel.TextSearchListener
    public void onNoResult(RealTimeSearchEngine realTimeSearchEngine, boolean openHistory) {
        SearchEngine searchEngine2 = null;
        // The engine is looked up only when history should open; otherwise null is passed to
        // processItemFor.
        if (openHistory) {
            searchEngine2 = SearchManager.getInstance().getEngine(realTimeSearchEngine.getName());
        }
        // The item is processed only while the similar-task panel is showing, but dismiss2 runs
        // either way.
        if (TextResultDialog.getSimilarTask(this.textSelectPanelListener.dialog).isShowing()) {
            TextResultDialog.processItemFor(this.textSelectPanelListener.dialog, this.candidate, searchEngine2);
        }
        TextResultDialog.getSimilarTask(this.textSelectPanelListener.dialog).dismiss2();
    }

    @Override // TextSearchResultPanel.TextSearchListener
    public void onSearchClick() {
        TextResultDialog.processItemFor(this.textSelectPanelListener.dialog, this.candidate, null);
        TextResultDialog.getSimilarTask(this.textSelectPanelListener.dialog).dismiss2();
    }

    @Override // TextSearchResultPanel.TextSearchListener
    public void onSearchLongClick() {
        TextResultDialog.hideKeyboardFor(this.textSelectPanelListener.dialog);
        // When actionListener is null, a long click only hides the keyboard.
        ScreenshotActionListener screenshotActionListener = this.textSelectPanelListener.dialog.actionListener;
        if (screenshotActionListener != null) {
            screenshotActionListener.searchLong(TextResultDialog.getCurrentItemOf(this.textSelectPanelListener.dialog));
        }
    }

    @Override // TextSearchResultPanel.TextSearchListener
    public void onSettings() {
        // Opens in the main UI first, then dismisses both the similar-task panel and the result
        // panel.
        TextResultDialog.getSimilarTask(this.textSelectPanelListener.dialog).openInMainUi();
        TextResultDialog.getSimilarTask(this.textSelectPanelListener.dialog).dismiss2();
        this.textSelectPanelListener.dialog.dismissPanel(false, true);
    }
}
