package com.galnono.android.galnono.ocr.ocrresult;

import android.content.ClipData;
import android.content.ClipboardManager;

class SetClipRunnable implements Runnable {
    final TextSelectPanelListener textSelectPanelListener;
    final String val$text;

    SetClipRunnable(TextSelectPanelListener textResultDialog, String text) {
        this.textSelectPanelListener = textResultDialog;
        this.val$text = text;
    }

    @Override
    public void run() {
        ClipboardManager clip = TextResultDialog.getClipboardManager(this.textSelectPanelListener.dialog);
        String text = this.val$text;
        // A null text is copied as an empty string, so the plain-text clip always holds a string.
        if (text == null) {
            text = "";
        }
        clip.setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
