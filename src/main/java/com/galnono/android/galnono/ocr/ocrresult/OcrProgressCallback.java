/*
 * Shows the progress of a real-time search in a text result dialog. onStart builds the dialog and
 * shows it with a spinner and a loading title. onFinish stops the spinner, puts the returned
 * string in and changes the title. onMessage toasts and makes the dialog editable, while onResults
 * does nothing, so list results are not shown here.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.widget.Toast;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.List;

import app.realtime.search.RealTimeSearchEngine;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

class OcrProgressCallback implements RealTimeSearchEngine.SearchListener {
    /**
     * Assigned only in onStart; onFinish uses it without a null check, so onStart must run before
     * onFinish.
     */
    TextResultDialog loadingDialog;
    final ResultActionListener actionListener;

    OcrProgressCallback(ResultActionListener resultPanel) {
        this.actionListener = resultPanel;
    }

    @Override
    public void onStart() {
        this.loadingDialog = new TextResultDialog(OcrResultPanel.getUiService(this.actionListener.panel), null, null);
        this.loadingDialog.setAiEnabled(false);
        this.loadingDialog.setPresetTextSize(18);
        this.loadingDialog.setToggleVisible(false);
        this.loadingDialog.setSearchEnabled(true);
        this.loadingDialog.setCopyEnabled(true);
        this.loadingDialog.setDoneVisible(true);
        // The Runnable passed here puts the panel into its loading state when the dialog invokes
        // it.
        this.loadingDialog.showWithProgress("", new Runnable() {
            @Override
            public void run() {
                actionListener.panel.setLoading(true);
            }
        }, null, true);
        this.loadingDialog.setTitle(ResourceUtil.getString(R.string.loading));
    }

    @Override
    public void onFinish(String error, boolean stopped) {
        this.loadingDialog.showProgress(false);
        this.loadingDialog.setText(error);
        // A stopped search keeps the loading title; a normal finish switches it to the search
        // action label.
        this.loadingDialog.setTitle(ResourceUtil.getString(stopped ? R.string.loading : R.string.action_search));
    }

    @Override
    public void onResults(List list) {
    }

    @Override
    public void onMessage(String message) {
        ToastUtils.show(message, Toast.LENGTH_LONG);
        // The null check covers a message that arrives before onStart has created the dialog.
        if (this.loadingDialog != null) {
            this.loadingDialog.setEditable(true);
        }
    }
}
