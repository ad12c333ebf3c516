/*
 * Ends the panel's loading state, runs and clears its pending action, then asks the service to
 * open the stored text together with the candidate's text remotely.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import app.capture.CandidateData;

class SaveResultTask implements Runnable {
    final ResultActionListener actionListener;
    final String text;
    final CandidateData candidate;

    SaveResultTask(ResultActionListener resultPanel, String text, CandidateData candidate) {
        this.actionListener = resultPanel;
        this.text = text;
        this.candidate = candidate;
    }

    @Override
    public void run() {
        this.actionListener.panel.setLoading(false);
        if (this.actionListener.panel.pendingAction != null) {
            this.actionListener.panel.pendingAction.run();
            this.actionListener.panel.pendingAction = null;
        }
        // The candidate's text is read when the task runs, not when it was created, so edits made
        // in between are included.
        this.actionListener.service.openInRemote(this.text, this.candidate.text);
    }
}
