/*
 * Receives the path chosen in a path picker, stores it as the screenshot location preference, then
 * saves the candidate's image to that path.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import com.galnono.android.AppSettings2;

import app.capture.CandidateData;
import app.capture.ImageCandidate;
import app.dialogs.PathPickerDialog2;

class SaveScreenshotCallback implements PathPickerDialog2.PathResultCallback {
    final ResultActionListener actionListener;
    final CandidateData candidate;

    SaveScreenshotCallback(ResultActionListener resultPanel, CandidateData candidate) {
        this.actionListener = resultPanel;
        this.candidate = candidate;
    }

    @Override
    public void onResult(String path) {
        // Written before the null check, so the preference is updated even when there is no
        // candidate to save.
        AppSettings2.getInstance().setStringPref("s_shot_location", path);
        CandidateData candidateData = this.candidate;
        if (candidateData != null) {
            ((ImageCandidate) candidateData).saveImageAs(null, true, null, path);
        }
    }
}
