/*
 * Runnable that calls setFullScreen(false) on the app-wide WebWidgetHelper when run.
 */
package com.galnono.android.galnono;

import com.galnono.android.FooApp;

class DisableFloatTask implements Runnable {

    final MainUiStub stub;

    DisableFloatTask(MainUiStub stub) {
        this.stub = stub;
    }

    @Override
    public void run() {
        FooApp.WebWidgetHelper.setFullScreen(false);
    }
}
