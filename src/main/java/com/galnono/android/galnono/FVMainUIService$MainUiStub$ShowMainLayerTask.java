package com.galnono.android.galnono;

/**
 * Switches the service's main view to its main layer.
 */
class FVMainUIService$MainUiStub$ShowMainLayerTask implements Runnable {
    final FVMainUIService$MainUiStub mainUiStub;

    FVMainUIService$MainUiStub$ShowMainLayerTask(FVMainUIService$MainUiStub stub) {
        this.mainUiStub = stub;
    }

    @Override
    public void run() {
        this.mainUiStub.service.mainView.showMainLayer();
    }
}
