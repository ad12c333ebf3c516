package com.galnono.android.galnono;

import com.galnono.android.FooApp;

/**
 * The back (collapse false) or home (true) key the icon side hands over: the main UI's pages take it
 * when they can, otherwise the topmost modal float window (home closes it without asking it).
 */
class DismissOrCloseTask implements Runnable {

    final MainUiStub stub;
    final boolean collapse;

    DismissOrCloseTask(MainUiStub stub, boolean collapse) {
        this.stub = stub;
        this.collapse = collapse;
    }

    @Override
    public void run() {
        GalnoNoMainUI mainUi = stub.mainService.mainView;
        if (mainUi != null && mainUi.contentManager.canHandleBack()) {
            mainUi.contentManager.handleBack();
        } else {
            FooApp.floatWindowManager.handleBackPress(collapse);
        }
    }
}
