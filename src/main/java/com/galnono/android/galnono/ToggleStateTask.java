package com.galnono.android.galnono;

import com.galnono.android.FooApp;

/**
 * Sets floating-enabled to match isFloating(); both branches mirror the current floating state.
 */
class ToggleStateTask implements Runnable {

    final MainUiStub stub;

    ToggleStateTask(MainUiStub stub) {
        this.stub = stub;
    }

    @Override
    public void run() {
        if (FooApp.mainService.isFloating()) {
            FooApp.mainService.setFloatingEnabled(true);
        } else {
            FooApp.mainService.setFloatingEnabled(false);
        }
    }
}
