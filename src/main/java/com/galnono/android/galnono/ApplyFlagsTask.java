/*
 * Runnable that, when run, asks the stub's main service to switch to icon mode, passing the two
 * flags stored at construction in the same order.
 */
package com.galnono.android.galnono;

class ApplyFlagsTask implements Runnable {

    final MainUiStub stub;
    final boolean animated;
    final boolean immediate;

    ApplyFlagsTask(MainUiStub stub, boolean animated, boolean immediate) {
        this.stub = stub;
        this.animated = animated;
        this.immediate = immediate;
    }

    @Override
    public void run() {
        stub.mainService.switchToIconMode(animated, immediate);
    }
}
