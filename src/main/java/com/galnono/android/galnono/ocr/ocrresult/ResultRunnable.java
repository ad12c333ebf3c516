package com.galnono.android.galnono.ocr.ocrresult;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.ResourceUtil;

class ResultRunnable implements Runnable {
    final SelectionTranslateCallback this$2;
    final boolean val$isEn;
    final String val$result;
    ResultRunnable(SelectionTranslateCallback callback, boolean isEn, String result) {
        this.this$2 = callback;
        this.val$isEn = isEn;
        this.val$result = result;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Does nothing once the dialog has stopped showing.
        TextResultDialog dlg = this.this$2.this$1.dialog;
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
            TextResultDialog.getParentPanel(dlg).setTitle(ResourceUtil.getString(this.val$isEn ? R.string.loading : R.string.action_translate));
            // A null result still updates the title but leaves the text unchanged.
            if (this.val$result != null) {
                if (!TextResultDialog.getParentPanel(dlg).isShown()) {
                    TextResultDialog.getParentPanel(dlg).show(this.val$result, null, null);
                } else {
                    TextResultDialog.getParentPanel(dlg).setText(this.val$result);
                }
            }
        }
    }
}
