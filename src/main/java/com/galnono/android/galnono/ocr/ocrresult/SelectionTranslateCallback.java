package com.galnono.android.galnono.ocr.ocrresult;

import app.translate2.TranslateEngine;
import app.translate2.TranslateListener;

class SelectionTranslateCallback implements TranslateListener {
    final TextSelectPanelListener textSelectPanelListener;
    final TranslateEngine translateEngine;
    final String txt;
    SelectionTranslateCallback(TextSelectPanelListener textResultDialog, TranslateEngine translateEngine, String txt) {
        this.textSelectPanelListener = textResultDialog;
        this.translateEngine = translateEngine;
        this.txt = txt;
    }

    @Override // app.translate2.TranslateListener
    public void onResult(String result, boolean isEn) {
        // Progress is hidden on the calling thread; the rest of the result handling is posted to
        // the dialog's handler.
        this.textSelectPanelListener.dialog.showProgress(false);
        TextResultDialog.getHandler(this.textSelectPanelListener.dialog).post(new ResultRunnable(this, isEn, result));
    }

    @Override // app.translate2.TranslateListener
    public void onError(int errCode) {
        // Errors go entirely through the handler, including hiding progress.
        TextResultDialog.getHandler(this.textSelectPanelListener.dialog).post(new ErrorRunnable(this, errCode));
    }
}
