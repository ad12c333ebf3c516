/*
 * Runnable that closes system dialogs and then re-applies the main service's window rectangle with
 * the flag set to true.
 */
package com.galnono.android.galnono;

import app.util2.AndroidUtils;

class RefreshLayoutTask implements Runnable {

    final MainUiStub stub;

    RefreshLayoutTask(MainUiStub stub) {
        this.stub = stub;
    }

    @Override
    public void run() {
        AndroidUtils.closeSystemDialogs();
        stub.mainService.applyWindowRect(true);

    }
}
