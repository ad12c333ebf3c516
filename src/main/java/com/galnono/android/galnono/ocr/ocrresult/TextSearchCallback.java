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
    final TextSelectPanelListener this$1;
    final CandidateData val$candidate;
    TextSearchCallback(TextSelectPanelListener textResultDialog, CandidateData candidate) {
        this.this$1 = textResultDialog;
        this.val$candidate = candidate;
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
        TextResultDialog.getSimilarTask(this.this$1.dialog).dismiss2();
        this.this$1.dialog.setLoading(true);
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
        if (TextResultDialog.getSimilarTask(this.this$1.dialog).isShowing()) {
            TextResultDialog.processItemFor(this.this$1.dialog, this.val$candidate, searchEngine2);
        }
        TextResultDialog.getSimilarTask(this.this$1.dialog).dismiss2();
    }

    @Override // TextSearchResultPanel.TextSearchListener
    public void onSearchClick() {
        TextResultDialog.processItemFor(this.this$1.dialog, this.val$candidate, null);
        TextResultDialog.getSimilarTask(this.this$1.dialog).dismiss2();
    }

    @Override // TextSearchResultPanel.TextSearchListener
    public void onSearchLongClick() {
        TextResultDialog.hideKeyboardFor(this.this$1.dialog);
        // When actionListener is null, a long click only hides the keyboard.
        ScreenshotActionListener screenshotActionListener = this.this$1.dialog.actionListener;
        if (screenshotActionListener != null) {
            screenshotActionListener.searchLong(TextResultDialog.getCurrentItemOf(this.this$1.dialog));
        }
    }

    @Override // TextSearchResultPanel.TextSearchListener
    public void onSettings() {
        // Opens in the main UI first, then dismisses both the similar-task panel and the result
        // panel.
        TextResultDialog.getSimilarTask(this.this$1.dialog).openInMainUi();
        TextResultDialog.getSimilarTask(this.this$1.dialog).dismiss2();
        this.this$1.dialog.dismissPanel(false, true);
    }
}
