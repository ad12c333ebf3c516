package com.galnono.android.galnono;

/**
 * Runnable whose run does nothing, so posting it has no effect.
 */
class GalnoNoMainUI$MainUiCallback$NoOpTask implements Runnable {
    final GalnoNoMainUI$MainUiCallback this$1;

    GalnoNoMainUI$MainUiCallback$NoOpTask(GalnoNoMainUI$MainUiCallback mainUiCallback) {
        this.this$1 = mainUiCallback;
    }

    @Override
    public void run() {
    }
}
