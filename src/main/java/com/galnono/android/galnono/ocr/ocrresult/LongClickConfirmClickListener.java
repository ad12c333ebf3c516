package com.galnono.android.galnono.ocr.ocrresult;

import android.view.View;

import app.capture.CandidateData;

import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.MessageDialog;

/**
 * Confirm button of the long-click prompt.
 */
class LongClickConfirmClickListener implements View.OnClickListener {
    final TextSelectPanelListener this$1;
    final MessageDialog val$confirmDialog;
    final CandidateData val$candidate;
    LongClickConfirmClickListener(TextSelectPanelListener textResultDialog, MessageDialog confirmDialog, CandidateData candidate) {
        this.this$1 = textResultDialog;
        this.val$confirmDialog = confirmDialog;
        this.val$candidate = candidate;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.val$confirmDialog.dismiss();
        TextResultDialog.ensureAndProcessFor(this.this$1.dialog, this.val$candidate);
        // The flag is written only after the candidate is handed on, and this listener only ever
        // sets it to true.
        AppSettings2.getInstance().setBooleanPref("search_long_clicked", true);
    }
}
