package com.galnono.android.galnono;

/**
 * Runnable whose run does nothing, so posting it has no effect.
 */
class NoOpTask implements Runnable {
    final MainUiCallback mainUiCallback;

    NoOpTask(MainUiCallback mainUiCallback) {
        this.mainUiCallback = mainUiCallback;
    }

    @Override
    public void run() {
    }
}
