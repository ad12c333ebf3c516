/*
 * Positive-button handler for the set-main-icon dialog built in ResultActionListener.setMainIcon.
 * On click it dismisses the dialog and confirms the result panel. It then stores the candidate's
 * bitmap as the floating icon's custom picture and resumes the remote side through the service.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.view.View;

import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.settings.FloatIconSettings;

import app.capture.CandidateData;

class ConfirmIconClickListener implements View.OnClickListener {
    final ResultActionListener owner;
    final MessageDialog dialog;
    final CandidateData candidate;

    ConfirmIconClickListener(ResultActionListener owner, MessageDialog dialog, CandidateData candidate) {
        this.owner = owner;
        this.dialog = dialog;
        this.candidate = candidate;
    }

    @Override
    public void onClick(android.view.View view) {
        this.dialog.dismiss();
        this.owner.panel.onConfirm(false);
        FloatIconSettings.getInstance().setCustomPic(this.candidate.bitmap, true);
        this.owner.service.resumeRemote();
    }
}
