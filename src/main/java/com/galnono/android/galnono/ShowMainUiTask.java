/*
 * Updates the service's window, opens the main view on the settings page at the given position,
 * and then switches to the main UI.
 */
package com.galnono.android.galnono;

class ShowMainUiTask implements Runnable {

    final MainUiStub stub;
    final int position;

    ShowMainUiTask(MainUiStub stub, int position) {
        this.stub = stub;
        this.position = position;
    }

    @Override
    public void run() {
        FVMainUIService.updateWindowStatic(stub.mainService);
        // The second argument is true when the service is not ready yet.
        stub.mainService.getMainView().showSettingsType(true, !stub.mainService.isReady(), position);

        stub.mainService.switchToMain(false, true, null);
    }
}
