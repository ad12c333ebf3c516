/*
 * Forwards translation events to the panel's handler. Each result and its loading flag go in a
 * ShowTranslatingTask, and each error code in a TranslateErrorTask. The engine and query are kept
 * for the error task.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import app.translate2.TranslateEngine;
import app.translate2.TranslateListener;

class TranslateCallback implements TranslateListener {
    final OcrResultPanel panel;
    final TranslateEngine engine;
    final String query;

    TranslateCallback(OcrResultPanel ocrResultPanel, TranslateEngine translateEngine, String query) {
        this.panel = ocrResultPanel;
        this.engine = translateEngine;
        this.query = query;
    }

    @Override
    public void onResult(String text, boolean loading) {
        OcrResultPanel.getHandler(this.panel).post(new ShowTranslatingTask(this, loading, text));
    }

    @Override
    public void onError(int i) {
        OcrResultPanel.getHandler(this.panel).post(new TranslateErrorTask(this, i));
    }
}
