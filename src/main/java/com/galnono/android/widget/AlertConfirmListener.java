/*
 * Answers the confirm button of a JavaScript alert dialog built in ChromeClient.onJsAlert. The
 * flag is set before the dialog is dismissed, so the dismiss listener, which is built with the
 * same array, already sees it as true.
 */
package com.galnono.android.widget;

import android.view.View;
import android.webkit.JsResult;

import com.galnono.android.dialog.MessageDialog;

class AlertConfirmListener implements View.OnClickListener {

    final ChromeClient chromeClient;
    final boolean[] confirmed;
    final MessageDialog dialog;
    final JsResult result;

    AlertConfirmListener(ChromeClient chromeClient, boolean[] zArr, MessageDialog messageDialog, JsResult jsResult) {
        this.chromeClient = chromeClient;
        this.confirmed = zArr;
        this.dialog = messageDialog;
        this.result = jsResult;
    }

    @Override
    public void onClick(View view) {
        this.confirmed[0] = true;
        this.dialog.dismiss();
        this.result.confirm();
    }
}
