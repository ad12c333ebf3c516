/*
 * Puts the candidate's file path on the clipboard as a URI clip and toasts a confirmation. Unlike
 * CopyTextAction, it leaves the panel's loading state as it is.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.widget.Toast;
import com.galnono.android.clipboard.ClipboardMgr;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.capture.ImageCandidate;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

class CopyTextNotifyTask implements Runnable {
    final ResultActionListener actionListener;
    final ImageCandidate candidate;

    CopyTextNotifyTask(ResultActionListener resultPanel, ImageCandidate candidate) {
        this.actionListener = resultPanel;
        this.candidate = candidate;
    }

    @Override
    public void run() {
        ClipboardMgr.addUriClip(this.candidate.filePath);
        ToastUtils.show(ResourceUtil.getString(R.string.copy_to_clipboard), Toast.LENGTH_LONG);
    }
}
