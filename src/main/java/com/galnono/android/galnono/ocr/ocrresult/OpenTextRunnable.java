package com.galnono.android.galnono.ocr.ocrresult;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.FVMainUIService;

import app.capture.CandidateData;

class OpenTextRunnable implements Runnable {
    final TextSelectPanelListener textSelectPanelListener;
    final CandidateData candidate;
    final boolean inPanel;
    final boolean newTab;

    OpenTextRunnable(TextSelectPanelListener textResultDialog, CandidateData candidate, boolean inPanel, boolean newTab) {
        this.textSelectPanelListener = textResultDialog;
        this.candidate = candidate;
        this.inPanel = inPanel;
        this.newTab = newTab;
    }

    @Override
    public void run() {
        // finishRunnable runs at most once, because it is cleared right after running.
        if (this.textSelectPanelListener.dialog.finishRunnable != null) {
            this.textSelectPanelListener.dialog.finishRunnable.run();
            this.textSelectPanelListener.dialog.finishRunnable = null;
        }
        if (!this.textSelectPanelListener.dialog.standalone && this.textSelectPanelListener.dialog.mainService.isReady()) {
            this.textSelectPanelListener.dialog.mainService.switchToIcon(true);
        }
        // There are three exclusive paths. A finish listener takes the text and shows the window
        // after 100 ms. An in-panel open without a new tab, or standalone mode, opens on a
        // background thread with the popup busy. Otherwise the URL opens in the main UI.
        if (TextResultDialog.getFinishListener(this.textSelectPanelListener.dialog) != null) {
            this.textSelectPanelListener.dialog.setLoading(false);
            TextResultDialog.getFinishListener(this.textSelectPanelListener.dialog).setText(this.candidate.text);
            FooApp.mainHandler.postDelayed(new ShowWindowRunnable(this), 100L);
        } else if ((this.inPanel && !this.newTab) || this.textSelectPanelListener.dialog.standalone) {
            this.textSelectPanelListener.dialog.setLoading(true);
            new Thread(new OpenTargetRunnable(this)).start();
        } else {
            this.textSelectPanelListener.dialog.setLoading(false);
            FVMainUIService.getInstance().openUrl(this.candidate.text, this.newTab);
        }
    }
}
