package com.galnono.android.galnono.ocr.ocrresult;

import android.view.View;

import app.capture.CandidateData;

import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.MessageDialog;

/**
 * Confirm button of the long-click prompt.
 */
class LongClickConfirmClickListener implements View.OnClickListener {
    final TextSelectPanelListener textSelectPanelListener;
    final MessageDialog confirmDialog;
    final CandidateData candidate;
    LongClickConfirmClickListener(TextSelectPanelListener textResultDialog, MessageDialog confirmDialog, CandidateData candidate) {
        this.textSelectPanelListener = textResultDialog;
        this.confirmDialog = confirmDialog;
        this.candidate = candidate;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.confirmDialog.dismiss();
        TextResultDialog.ensureAndProcessFor(this.textSelectPanelListener.dialog, this.candidate);
        // The flag is written only after the candidate is handed on, and this listener only ever
        // sets it to true.
        AppSettings2.getInstance().setBooleanPref("search_long_clicked", true);
    }
}
