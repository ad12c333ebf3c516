package com.galnono.android.galnono.ocr.ocrresult;

import app.capture.CandidateData;

/**
 * Runs a plugin command on the candidate's text after putting the owning dialog back into a
 * non-loading state.
 */
class PluginCommandRunnable implements Runnable {
    final TextSelectPanelListener this$1;
    final CandidateData val$candidate;
    final String val$pluginCmd;
    PluginCommandRunnable(TextSelectPanelListener textResultDialog, String pluginCmd, CandidateData candidate) {
        this.this$1 = textResultDialog;
        this.val$pluginCmd = pluginCmd;
        this.val$candidate = candidate;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Loading is cleared first; the main window is closed only when not standalone, before the
        // plugin gets the text.
        this.this$1.dialog.setLoading(false);
        if (!this.this$1.dialog.standalone) {
            this.this$1.dialog.mainService.switchToIcon(true);
        }
        this.this$1.service.openInRemote(this.val$pluginCmd, this.val$candidate.text);
    }
}
