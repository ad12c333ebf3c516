/*
 * Runnable that passes its url string and RectText callback to the main service's showText, with
 * null as the middle argument.
 */
package com.galnono.android.galnono;

import com.galnono.android.RectText;

class OpenUrlWithCallbackTask implements Runnable {

    final MainUiStub stub;
    final String url;
    final RectText callback;

    OpenUrlWithCallbackTask(MainUiStub stub, String url, RectText callback) {
        this.stub = stub;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        stub.mainService.showText(url, null, callback);

    }
}
