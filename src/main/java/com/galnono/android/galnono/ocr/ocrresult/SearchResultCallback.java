/*
 * Receives a search load result and posts a ShowSearchRunnable to the main handler, carrying the
 * dialog, the original query and the result; completion is ignored.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import com.galnono.android.FooApp;

import app.search3.LoadCallback;

class SearchResultCallback implements LoadCallback {
    final TextResultDialog dialog;
    final String query;

    SearchResultCallback(TextResultDialog dialog, String query) {
        this.dialog = dialog;
        this.query = query;
    }

    @Override
    public void onResult(String result) {
        // The result is posted so the UI work runs on FooApp.mainHandler.
        FooApp.mainHandler.post(new ShowSearchRunnable(this, result));
    }

    @Override
    public void onComplete() {
    }
}
