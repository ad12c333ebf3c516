/*
 * Cancels the JavaScript prompt when its dialog closes, unless the flag array, shared in
 * ChromeClient.onJsPrompt with the OK and cancel button listeners, already reads true.
 */
package com.galnono.android.widget;

import android.webkit.JsPromptResult;

import callback.DismissListener2;

class PromptCancelListener implements DismissListener2 {

    final ChromeClient chromeClient;
    final boolean[] confirmed;
    final JsPromptResult result;

    PromptCancelListener(ChromeClient chromeClient, boolean[] zArr, JsPromptResult jsPromptResult) {
        this.chromeClient = chromeClient;
        this.confirmed = zArr;
        this.result = jsPromptResult;
    }

    @Override
    public void onDismiss() {
        if (!this.confirmed[0]) {
            this.result.cancel();
        }
    }
}
