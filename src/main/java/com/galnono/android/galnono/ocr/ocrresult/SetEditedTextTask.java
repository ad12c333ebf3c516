/*
 * Main-thread step after recognition reports an error. The given string becomes both the
 * candidate's text and its history text, the candidate is marked enabled and from history, and its
 * row is refreshed.
 */
package com.galnono.android.galnono.ocr.ocrresult;

class SetEditedTextTask implements Runnable {
    final OcrTaskCallback taskCallback;
    final String text;

    SetEditedTextTask(OcrTaskCallback ocrTaskCallback, String text) {
        this.taskCallback = ocrTaskCallback;
        this.text = text;
    }

    @Override
    public void run() {
        this.taskCallback.candidate.enabled = true;
        this.taskCallback.candidate.fromHistory = true;
        // The chained assignment gives text and historyText the same string.
        this.taskCallback.candidate.historyText = this.taskCallback.candidate.text = this.text;
        OcrResultPanel.getResultAdapter(this.taskCallback.actionListener.panel).refreshItem(this.taskCallback.candidate);
    }
}
