/*
 * Confirm button of a message dialog: it closes the dialog, has the panel start processing the
 * candidate, then stores a flag in settings recording that this search path was used.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.view.View;

import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.MessageDialog;

import app.capture.CandidateData;

class LongClickSearchListener implements View.OnClickListener {
    final ResultActionListener actionListener;
    final MessageDialog dialog;
    final CandidateData candidate;

    LongClickSearchListener(ResultActionListener resultPanel, MessageDialog messageDialog, CandidateData candidate) {
        this.actionListener = resultPanel;
        this.dialog = messageDialog;
        this.candidate = candidate;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
        OcrResultPanel.callStartProcessing(this.actionListener.panel, this.candidate);
        // The flag is a plain boolean written as true, so repeated confirms leave the same stored
        // value.
        AppSettings2.getInstance().setBooleanPref("search_long_clicked", true);
    }
}
