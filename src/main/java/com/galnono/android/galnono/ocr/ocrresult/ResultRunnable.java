package com.galnono.android.galnono.ocr.ocrresult;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.ResourceUtil;

class ResultRunnable implements Runnable {
    final SelectionTranslateCallback selectionTranslateCallback;
    final boolean isEn;
    final String result;
    ResultRunnable(SelectionTranslateCallback callback, boolean isEn, String result) {
        this.selectionTranslateCallback = callback;
        this.isEn = isEn;
        this.result = result;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Does nothing once the dialog has stopped showing.
        TextResultDialog dlg = this.selectionTranslateCallback.textSelectPanelListener.dialog;
        if (dlg.isShown()) {
            // The result panel is created on the first result and reused afterwards, with
            // translation and AI off and a back-labelled done button.
            if (TextResultDialog.getParentPanel(dlg) == null) {
                TextResultDialog.setParentPanel(dlg, new TextResultDialog(dlg.mainService, null, null));
                TextResultDialog.getParentPanel(dlg).setTranslateEnabled(false);
                TextResultDialog.getParentPanel(dlg).setAiEnabled(false);
                TextResultDialog.getParentPanel(dlg).setDoneVisible(true);
                TextResultDialog.getParentPanel(dlg).setDoneText(ResourceUtil.getString(R.string.action_back));
            }
            // The title reads loading while isEn is true, and translate otherwise.
            TextResultDialog.getParentPanel(dlg).setTitle(ResourceUtil.getString(this.isEn ? R.string.loading : R.string.action_translate));
            // A null result still updates the title but leaves the text unchanged.
            if (this.result != null) {
                if (!TextResultDialog.getParentPanel(dlg).isShown()) {
                    TextResultDialog.getParentPanel(dlg).show(this.result, null, null);
                } else {
                    TextResultDialog.getParentPanel(dlg).setText(this.result);
                }
            }
        }
    }
}
