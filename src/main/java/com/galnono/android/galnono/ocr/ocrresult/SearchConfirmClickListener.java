package com.galnono.android.galnono.ocr.ocrresult;

import android.view.View;

import app.capture.CandidateData;
import app.search3.SearchEngine;

import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.MessageDialog;

/**
 * Confirm button of a search prompt: closes the prompt, records the click preference, then runs
 * the candidate through the chosen engine.
 */
class SearchConfirmClickListener implements View.OnClickListener {
    final TextSelectPanelListener this$1;
    final MessageDialog val$confirmDialog;
    final boolean val$countClick;
    final CandidateData val$candidate;
    final SearchEngine val$engine;
    SearchConfirmClickListener(TextSelectPanelListener textResultDialog, MessageDialog confirmDialog, boolean countClick, CandidateData candidate, SearchEngine engine) {
        this.this$1 = textResultDialog;
        this.val$confirmDialog = confirmDialog;
        this.val$countClick = countClick;
        this.val$candidate = candidate;
        this.val$engine = engine;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.val$confirmDialog.dismiss();
        // Only an uncounted click writes the pref, and it writes 1, not an increment.
        if (!this.val$countClick) {
            AppSettings2.getInstance().setIntPref("search_click_times", 1);
        }
        TextResultDialog.processItemFor(this.this$1.dialog, this.val$candidate, this.val$engine);
    }
}
