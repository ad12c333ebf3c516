/*
 * Opens the candidate's file path as a clipboard item through the main UI service. With no path it
 * only shows a failure toast and returns.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.widget.Toast;
import com.galnono.android.clipboard.FVClipboardItem;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.capture.ImageCandidate;
import app.util2.AndroidUtils;
import app.util2.ToastUtils;

class ShareTextTask implements Runnable {
    final ResultActionListener actionListener;
    final ImageCandidate candidate;

    ShareTextTask(ResultActionListener resultPanel, ImageCandidate candidate) {
        this.actionListener = resultPanel;
        this.candidate = candidate;
    }

    @Override
    public void run() {
        if (AndroidUtils.isEmpty(this.candidate.filePath)) {
            ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
            return;
        }
        // The item is built here rather than taken from the clipboard list, and holds only the
        // path and the type set below.
        FVClipboardItem fVClipboardItem = new FVClipboardItem();
        fVClipboardItem.textOrUri = this.candidate.filePath;
        fVClipboardItem.type = 2;
        // The item, null and true are passed through unchanged to openClipboardItem.
        FVMainUIService.getInstance().openClipboardItem(fVClipboardItem, null, true);
    }
}
