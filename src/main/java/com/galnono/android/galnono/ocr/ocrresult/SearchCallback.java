/*
 * Receives a search result and posts a ShowSearchResultTask with it and the original query to the
 * main handler; onComplete does nothing.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import com.galnono.android.FooApp;

import app.search3.LoadCallback;

class SearchCallback implements LoadCallback {
    final OcrResultPanel panel;
    final String query;

    SearchCallback(OcrResultPanel ocrResultPanel, String query) {
        this.panel = ocrResultPanel;
        this.query = query;
    }

    @Override
    public void onResult(String result) {
        FooApp.mainHandler.post(new ShowSearchResultTask(this, result));
    }

    @Override
    public void onComplete() {
    }
}
