package com.galnono.android.galnono.ocr.ocrresult;

import app.capture.CandidateData;

/**
 * Runs a plugin command on the candidate's text after putting the owning dialog back into a
 * non-loading state.
 */
class PluginCommandRunnable implements Runnable {
    final TextSelectPanelListener textSelectPanelListener;
    final CandidateData candidate;
    final String pluginCmd;
    PluginCommandRunnable(TextSelectPanelListener textResultDialog, String pluginCmd, CandidateData candidate) {
        this.textSelectPanelListener = textResultDialog;
        this.pluginCmd = pluginCmd;
        this.candidate = candidate;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Loading is cleared first; the main window is closed only when not standalone, before the
        // plugin gets the text.
        this.textSelectPanelListener.dialog.setLoading(false);
        if (!this.textSelectPanelListener.dialog.standalone) {
            this.textSelectPanelListener.dialog.mainService.switchToIcon(true);
        }
        this.textSelectPanelListener.service.openInRemote(this.pluginCmd, this.candidate.text);
    }
}
