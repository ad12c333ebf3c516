package com.galnono.android.galnono.ocr.ocrresult;

import android.content.ClipboardManager;

class SetTextClipRunnable implements Runnable {
    final TextSelectPanelListener textSelectPanelListener;
    final String clipText;
    SetTextClipRunnable(TextSelectPanelListener textResultDialog, String text) {
        this.textSelectPanelListener = textResultDialog;
        this.clipText = text;
    }

    @Override
    public void run() {
        ClipboardManager clip = TextResultDialog.getClipboardManager(this.textSelectPanelListener.dialog);
        String text = this.clipText;
        // Null becomes an empty string, as in the ClipData variant; this one uses the older
        // setText call.
        if (text == null) {
            text = "";
        }
        clip.setText(text);
    }
}
