/*
 * Sets remote mode to the opposite of the service's maximized state: on when it is not maximized,
 * off when it is.
 */
package com.galnono.android.galnono;


class ToggleStateTask implements Runnable {

    final MainUiStub stub;

    ToggleStateTask(MainUiStub stub) {
        this.stub = stub;
    }

    @Override
    public void run() {
        if (!stub.mainService.isMaximized()
) {
            stub.mainService.setRemoteMode(true);
        } else {
            stub.mainService.setRemoteMode(false);
        }
    }
}
