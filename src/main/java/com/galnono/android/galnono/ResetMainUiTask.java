/*
 * Runnable that reloads the main service's UI, with false passed for all three flags.
 */
package com.galnono.android.galnono;

class ResetMainUiTask implements Runnable {

    final MainUiStub stub;

    ResetMainUiTask(MainUiStub stub) {
        this.stub = stub;
    }

    @Override
    public void run() {
        stub.mainService.reloadUI(false, false, false);
    }
}
