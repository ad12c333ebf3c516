package com.galnono.android.galnono.ocr.ocrresult;

import android.content.ClipData;
import android.content.ClipboardManager;

class SetClipRunnable implements Runnable {
    final TextSelectPanelListener textSelectPanelListener;
    final String clipText;

    SetClipRunnable(TextSelectPanelListener textResultDialog, String text) {
        this.textSelectPanelListener = textResultDialog;
        this.clipText = text;
    }

    @Override
    public void run() {
        ClipboardManager clip = TextResultDialog.getClipboardManager(this.textSelectPanelListener.dialog);
        String text = this.clipText;
        // A null text is copied as an empty string, so the plain-text clip always holds a string.
        if (text == null) {
            text = "";
        }
        clip.setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
