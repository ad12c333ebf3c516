/*
 * Runnable that asks the main service to switch to the main UI. It passes a TypedMap whose
 * "action" entry is 2, together with the flags false, true and false.
 */
package com.galnono.android.galnono;

import app.util2.TypedMap;

class OpenActionTask implements Runnable {

    final MainUiStub stub;

    OpenActionTask(MainUiStub stub) {
        this.stub = stub;
    }

    @Override
    public void run() {
        TypedMap args = new TypedMap();
        args.putValue("action", 2);
        stub.mainService.performSwitchToMain(false, true, false, args);
    }
}
