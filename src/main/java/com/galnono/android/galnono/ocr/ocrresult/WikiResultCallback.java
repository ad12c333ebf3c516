package com.galnono.android.galnono.ocr.ocrresult;

import android.widget.Toast;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.List;

import app.realtime.search.RealTimeSearchEngine;

import app.util2.ResourceUtil;
import app.util2.ToastUtils;

/**
 * Shows the text of the first search result in a read-only text dialog with copy, share and done
 * buttons.
 */
class WikiResultCallback implements RealTimeSearchEngine.SearchListener {
    final ResultActionListener owner;

    WikiResultCallback(ResultActionListener owner) {
        this.owner = owner;
    }

    @Override
    public void onResults(List results) {
        // A null or empty list only shows the not_found toast, and no dialog is built.
        if (results == null || results.size() == 0) {
            ToastUtils.show(R.string.not_found, Toast.LENGTH_LONG);
            return;
        }
        TextResultDialog dlg = new TextResultDialog(OcrResultPanel.getUiService(this.owner.panel), null, null);
        dlg.setTitle(ResourceUtil.getString(R.string.action_translate));
        dlg.setAiEnabled(false);
        dlg.setCopyEnabled(true);
        dlg.setToggleVisible(false);
        dlg.setShareVisible(true);
        dlg.setDoneVisible(true);
        dlg.setPresetTextSize(18);
        // Only results.get(0) is shown. Each element must be a RealTimeSearchEngine.SearchResult
        // or the cast throws.
        dlg.show(((RealTimeSearchEngine.SearchResult)results.get(0)).title, null, null);
    }
}
