package com.galnono.android.galnono;

/**
 * Runnable whose run does nothing, so posting it has no effect.
 */
class NoOpTask implements Runnable {
    final MainUiCallback this$1;

    NoOpTask(MainUiCallback mainUiCallback) {
        this.this$1 = mainUiCallback;
    }

    @Override
    public void run() {
    }
}
