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
        // Window state is updated before the main view is positioned at the requested spot and
        // shown.
        FVMainUIService.updateWindowStatic(stub.service);
        stub.service.getMainView().showMainUiAt(true, !stub.service.isStartedByActivity(), position);
        stub.service.showMainViewWith(false, true, null);
    }
}
