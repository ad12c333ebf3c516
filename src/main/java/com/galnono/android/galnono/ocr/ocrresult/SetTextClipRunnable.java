package com.galnono.android.galnono.ocr.ocrresult;

import android.content.ClipboardManager;

class SetTextClipRunnable implements Runnable {
    final TextSelectPanelListener textSelectPanelListener;
    final String val$text;
    SetTextClipRunnable(TextSelectPanelListener textResultDialog, String text) {
        this.textSelectPanelListener = textResultDialog;
        this.val$text = text;
    }

    @Override
    public void run() {
        ClipboardManager clip = TextResultDialog.getClipboardManager(this.textSelectPanelListener.dialog);
        String text = this.val$text;
        // Null becomes an empty string, as in the ClipData variant; this one uses the older
        // setText call.
        if (text == null) {
            text = "";
        }
        clip.setText(text);
    }
}
