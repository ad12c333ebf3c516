package com.galnono.android.galnono;


/**
 * If the main UI closed any internal UIs, its dialogs are closed too. Otherwise, including when
 * mainView is null, the collapsed state is set from the flag.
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
        if (mainUi != null && mainUi.contentManager.closeInternalUis()) {
            mainUi.contentManager.closeDialogs();
        } else {
            stub.mainService.setCollapsed(collapse);
        }
    }
}
