package com.galnono.android.galnono.ocr.ocrresult;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.FVMainUIService;

import app.capture.CandidateData;

class OpenTextRunnable implements Runnable {
    final TextSelectPanelListener this$1;
    final CandidateData val$candidate;
    final boolean val$inPanel;
    final boolean val$newTab;

    OpenTextRunnable(TextSelectPanelListener textResultDialog, CandidateData candidate, boolean inPanel, boolean newTab) {
        this.this$1 = textResultDialog;
        this.val$candidate = candidate;
        this.val$inPanel = inPanel;
        this.val$newTab = newTab;
    }

    @Override
    public void run() {
        // finishRunnable runs at most once, because it is cleared right after running.
        if (this.this$1.dialog.finishRunnable != null) {
            this.this$1.dialog.finishRunnable.run();
            this.this$1.dialog.finishRunnable = null;
        }
        if (!this.this$1.dialog.standalone && this.this$1.dialog.mainService.isReady()) {
            this.this$1.dialog.mainService.switchToIcon(true);
        }
        // There are three exclusive paths. A finish listener takes the text and shows the window
        // after 100 ms. An in-panel open without a new tab, or standalone mode, opens on a
        // background thread with the popup busy. Otherwise the URL opens in the main UI.
        if (TextResultDialog.getFinishListener(this.this$1.dialog) != null) {
            this.this$1.dialog.setLoading(false);
            TextResultDialog.getFinishListener(this.this$1.dialog).setText(this.val$candidate.text);
            FooApp.mainHandler.postDelayed(new ShowWindowRunnable(this), 100L);
        } else if ((this.val$inPanel && !this.val$newTab) || this.this$1.dialog.standalone) {
            this.this$1.dialog.setLoading(true);
            new Thread(new OpenTargetRunnable(this)).start();
        } else {
            this.this$1.dialog.setLoading(false);
            FVMainUIService.getInstance().openUrl(this.val$candidate.text, this.val$newTab);
        }
    }
}
