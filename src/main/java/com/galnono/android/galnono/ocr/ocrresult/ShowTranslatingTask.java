/*
 * Updates the translation dialog on the main thread for one translate callback, and does nothing
 * once the panel is no longer shown. The dialog is created lazily and kept on the panel, so later
 * results reuse it. The title shows loading or translate; a null result changes only the title.
 * Otherwise the dialog is shown with the text, or its text is replaced if already visible.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.ResourceUtil;

class ShowTranslatingTask implements Runnable {
    final TranslateCallback translateCallback;
    final boolean loading;
    final String result;

    ShowTranslatingTask(TranslateCallback translateCallback, boolean loading, String result) {
        this.translateCallback = translateCallback;
        this.loading = loading;
        this.result = result;
    }

    @Override
    public void run() {
        if (!this.translateCallback.panel.isShown()) {
            return;
        }
        // Created once per panel with translate and AI off and a back label on the done button;
        // these settings are applied only at creation.
        if (OcrResultPanel.getAiChatDialog(this.translateCallback.panel) == null) {
            OcrResultPanel.setAiChatDialog(this.translateCallback.panel, new TextResultDialog(OcrResultPanel.getUiService(this.translateCallback.panel), null, null));
            OcrResultPanel.getAiChatDialog(this.translateCallback.panel).setTranslateEnabled(false);
            OcrResultPanel.getAiChatDialog(this.translateCallback.panel).setAiEnabled(false);
            OcrResultPanel.getAiChatDialog(this.translateCallback.panel).setDoneVisible(true);
            OcrResultPanel.getAiChatDialog(this.translateCallback.panel).setDoneText(ResourceUtil.getString(R.string.action_back));
        }
        OcrResultPanel.getAiChatDialog(this.translateCallback.panel).setTitle(ResourceUtil.getString(this.loading ? R.string.loading : R.string.action_translate));
        // Example: a loading update with null text sets the title to loading and returns before
        // touching the text.
        if (this.result == null) {
            return;
        }
        // show is used the first time so the dialog appears; after that setText keeps the same
        // dialog and only swaps its content.
        if (!OcrResultPanel.getAiChatDialog(this.translateCallback.panel).isShown()) {
            OcrResultPanel.getAiChatDialog(this.translateCallback.panel).show(this.result, null, null);
        } else {
            OcrResultPanel.getAiChatDialog(this.translateCallback.panel).setText(this.result);
        }
    }
}
