package com.galnono.android.galnono.ocr.ocrresult;

import android.widget.Toast;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.List;

import app.realtime.search.RealTimeSearchEngine;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

/**
 * Builds its own read-only result dialog when a real-time search starts, and fills it when the
 * search reports back.
 */
class RealTimeSearchCallback implements RealTimeSearchEngine.SearchListener {
    TextResultDialog resultDialog;
    final TextSelectPanelListener textSelectPanelListener;

    RealTimeSearchCallback(TextSelectPanelListener textResultDialog) {
        this.textSelectPanelListener = textResultDialog;
    }

    @Override // app.realtime.search.RealTimeSearchEngine.SearchListener
    public void onStart() {
        this.resultDialog = new TextResultDialog(this.textSelectPanelListener.dialog.mainService, null, null);
        this.resultDialog.setAiEnabled(false);
        this.resultDialog.setPresetTextSize(18);
        this.resultDialog.setToggleVisible(false);
        this.resultDialog.setTitleVisible(true);
        this.resultDialog.setBackVisible(true);
        this.resultDialog.setDoneVisible(true);
        this.resultDialog.setEditable(false);
        // The callback passed to show sets loading on the owning dialog, not on this new one.
        this.resultDialog.showWithProgress("", () -> TextResultDialog.getSelf(this.textSelectPanelListener.dialog).setLoading(true), null, true);
        this.resultDialog.setTitle(ResourceUtil.getString(R.string.loading));
    }

    @Override // app.realtime.search.RealTimeSearchEngine.SearchListener
    public void onFinish(String recognizedText, boolean loading) {
        // The field stays null until onStart, so before that these callbacks leave the dialog
        // alone.
        if (this.resultDialog != null) {
            this.resultDialog.setText(recognizedText);
            this.resultDialog.setTitle(ResourceUtil.getString(loading ? R.string.loading : R.string.action_search));
            // The text is editable only when loading is false.
            this.resultDialog.setEditable(!loading);
            this.resultDialog.showProgress(false);
        }
    }

    @Override // app.realtime.search.RealTimeSearchEngine.SearchListener
    public void onMessage(String msg) {
        ToastUtils.show(msg, Toast.LENGTH_LONG);
        TextResultDialog textResultDialog = this.resultDialog;
        if (textResultDialog != null) {
            textResultDialog.showProgress(false);
        }
    }

    /**
     * Candidate lists are ignored; only the text from onFinish is shown.
     */
    @Override // app.realtime.search.RealTimeSearchEngine.SearchListener
    public void onResults(List candidates) {
    }
}
