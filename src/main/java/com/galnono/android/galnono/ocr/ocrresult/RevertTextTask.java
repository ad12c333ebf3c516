/*
 * Main-thread step after recognition reports done. It clears the history flag, resets the text to
 * the candidate's title, refreshes that row in the result adapter and shows a failure toast.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.widget.Toast;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.AndroidUtils;
import app.util2.ToastUtils;

class RevertTextTask implements Runnable {
    final OcrTaskCallback taskCallback;

    RevertTextTask(OcrTaskCallback ocrTaskCallback) {
        this.taskCallback = ocrTaskCallback;
    }

    @Override
    public void run() {
        this.taskCallback.candidate.fromHistory = false;
        // Emptied first, so a blank title leaves the text as an empty string rather than its old
        // value.
        this.taskCallback.candidate.text = "";
        if (!AndroidUtils.isBlank(this.taskCallback.candidate.title)) {
            this.taskCallback.candidate.text = this.taskCallback.candidate.title;
        }
        OcrResultPanel.getResultAdapter(this.taskCallback.actionListener.panel).refreshItem(this.taskCallback.candidate);
        ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
    }
}
