/*
 * Confirm button of a message dialog: it closes the dialog, records a search click in settings
 * unless already counted, then asks the panel to finish with the chosen candidate and search
 * engine.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.view.View;

import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.MessageDialog;

import app.capture.CandidateData;
import app.search3.SearchEngine;

class ContinueSearchClickListener implements View.OnClickListener {
    final ResultActionListener actionListener;
    final MessageDialog dialog;
    final boolean alreadyCounted;
    final CandidateData candidate;
    final SearchEngine engine;

    ContinueSearchClickListener(ResultActionListener resultPanel, MessageDialog messageDialog, boolean alreadyCounted, CandidateData candidate, SearchEngine engine) {
        this.actionListener = resultPanel;
        this.dialog = messageDialog;
        this.alreadyCounted = alreadyCounted;
        this.candidate = candidate;
        this.engine = engine;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
        if (!this.alreadyCounted) {
            // Writes the value 1 rather than incrementing, so the preference only marks that a
            // click happened; skipped when alreadyCounted is true.
            AppSettings2.getInstance().setIntPref("search_click_times", 1);
        }
        OcrResultPanel.callFinishWithResult(this.actionListener.panel, this.candidate, this.engine);
    }
}
