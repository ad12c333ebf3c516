/*
 * Receives the outcome of an image recognition run for one candidate. Both outcomes clear the
 * service's refreshing flag at once on the calling thread, then post UI work to the panel's
 * handler: RevertTextTask when done, SetEditedTextTask with the error string on error.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import app.capture.CandidateData;
import app.image.recognize.ImageRecognizer;

class OcrTaskCallback implements ImageRecognizer.Callback {
    final ResultActionListener actionListener;
    final CandidateData candidate;

    OcrTaskCallback(ResultActionListener resultPanel, CandidateData candidate) {
        this.actionListener = resultPanel;
        this.candidate = candidate;
    }

    @Override
    public void onDone() {
        this.actionListener.service.isOcrRefreshing = false;
        // Set here for the done case; on error, SetEditedTextTask sets it later on the handler's
        // thread.
        this.candidate.enabled = true;
        OcrResultPanel.getHandler(this.actionListener.panel).post(new RevertTextTask(this));
    }

    @Override
    public void onError(String error) {
        this.actionListener.service.isOcrRefreshing = false;
        OcrResultPanel.getHandler(this.actionListener.panel).post(new SetEditedTextTask(this, error));
    }
}
