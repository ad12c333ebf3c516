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
    final TextSelectPanelListener textSelectPanelListener;
    final MessageDialog confirmDialog;
    final boolean countClick;
    final CandidateData candidate;
    final SearchEngine engine;
    SearchConfirmClickListener(TextSelectPanelListener textResultDialog, MessageDialog confirmDialog, boolean countClick, CandidateData candidate, SearchEngine engine) {
        this.textSelectPanelListener = textResultDialog;
        this.confirmDialog = confirmDialog;
        this.countClick = countClick;
        this.candidate = candidate;
        this.engine = engine;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.confirmDialog.dismiss();
        // Only an uncounted click writes the pref, and it writes 1, not an increment.
        if (!this.countClick) {
            AppSettings2.getInstance().setIntPref("search_click_times", 1);
        }
        TextResultDialog.processItemFor(this.textSelectPanelListener.dialog, this.candidate, this.engine);
    }
}
