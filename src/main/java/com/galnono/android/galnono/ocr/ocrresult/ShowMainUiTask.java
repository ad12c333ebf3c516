/*
 * Runs after the main UI has been brought up. It passes the search result text and the query to
 * the main view's translate call with false as the second argument, where the direct path in
 * ShowSearchResultTask passes true.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import com.galnono.android.galnono.GalnoNoMainUI;

class ShowMainUiTask implements Runnable {
    final ShowSearchResultTask searchResultTask;

    ShowMainUiTask(ShowSearchResultTask searchResultTask) {
        this.searchResultTask = searchResultTask;
    }

    @Override
    public void run() {
        GalnoNoMainUI mainView = OcrResultPanel.getUiService(this.searchResultTask.searchCallback.panel).getMainView();
        ShowSearchResultTask showSearchResultTask = this.searchResultTask;
        mainView.translate(showSearchResultTask.text, false, showSearchResultTask.searchCallback.query);
    }
}
