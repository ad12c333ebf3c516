package com.galnono.android.galnono;

/**
 * Runs two seconds after a successful restore and passes true to setMainUiLocked.
 */
class GalnoNoMainUI$MainUiCallback$RestoreStatusListener$ReenableRunnable implements Runnable {
    final GalnoNoMainUI$MainUiCallback$RestoreStatusListener this$2;

    GalnoNoMainUI$MainUiCallback$RestoreStatusListener$ReenableRunnable(GalnoNoMainUI$MainUiCallback$RestoreStatusListener restoreStatusListener) {
        this.this$2 = restoreStatusListener;
    }

    @Override
    public void run() {
        FVMainUIService.getInstance().shutdown(true);
    }
}
