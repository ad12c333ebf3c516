package com.galnono.android.galnono;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.ai.BasePanel;

/**
 * Creates a chat panel of kind 0, stores it on the service, then shows it.
 */
class ShowToolbarTask implements Runnable {
    final MainUiStub mainUiStub;

    ShowToolbarTask(MainUiStub stub) {
        this.mainUiStub = stub;
    }

    @Override
    public void run() {
        // Every run builds a new panel and replaces the one stored before.
        this.mainUiStub.mainService.chatPanel = BasePanel.create(FooApp.context, 0);
        this.mainUiStub.mainService.chatPanel.show();
    }
}
