package com.galnono.android.galnono;

import com.galnono.android.FooApp;

/**
 * Passes the stored visibility to the window factory when run. The stub reference is kept but not
 * read.
 */
class SetFloatStateTask implements Runnable {
    final MainUiStub mainUiStub;
    final boolean visible;

    SetFloatStateTask(MainUiStub stub, boolean visible) {
        this.mainUiStub = stub;
        this.visible = visible;
    }

    @Override
    public void run() {
        FooApp.floatWindowManager.setDialogMode(this.visible);
    }
}
