/*
 * Brings the FVMainUIService main window to the front, or creates the main view first when the
 * service is not ready.
 */
package com.galnono.android.galnono;

class GalnoNoMainUI$MainUiCallback$ShowMainUiTask implements Runnable {
    final GalnoNoMainUI$MainUiCallback this$1;

    GalnoNoMainUI$MainUiCallback$ShowMainUiTask(GalnoNoMainUI$MainUiCallback mainUiCallback) {
        this.this$1 = mainUiCallback;
    }

    @Override
    public void run() {
        // When not ready, mainWindow is not touched: showMainView(false, true, null) runs and the
        // method returns.
        if (!FVMainUIService.getInstance().isReady()) {
            FVMainUIService.getInstance().showMainView(false, true, null);
            return;
        }
        FVMainUIService.getInstance().mainWindow.bringToFront();
    }
}
