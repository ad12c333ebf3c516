package com.galnono.android.galnono;

/**
 * Switches the service's main view to its main layer.
 */
class ShowMainLayerTask implements Runnable {
    final MainUiStub mainUiStub;

    ShowMainLayerTask(MainUiStub stub) {
        this.mainUiStub = stub;
    }

    @Override
    public void run() {
        this.mainUiStub.mainService.mainView.hideAllPanels();
    }
}
