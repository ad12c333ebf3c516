package com.galnono.android.galnono.ocr.ocrresult;

import android.content.ClipData;
import android.content.ClipboardManager;

class SetClipRunnable implements Runnable {
    final TextSelectPanelListener this$1;
    final String val$text;

    SetClipRunnable(TextSelectPanelListener textResultDialog, String text) {
        this.this$1 = textResultDialog;
        this.val$text = text;
    }

    @Override
    public void run() {
        ClipboardManager clip = TextResultDialog.getClipboardManager(this.this$1.dialog);
        String text = this.val$text;
        // A null text is copied as an empty string, so the plain-text clip always holds a string.
        if (text == null) {
            text = "";
        }
        clip.setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
