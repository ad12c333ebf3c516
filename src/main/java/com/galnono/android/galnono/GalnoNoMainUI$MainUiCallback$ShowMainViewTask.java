/*
 * Wraps a call to FVMainUIService.performSwitchToMain as a Runnable. The hideSearch and openFv
 * flags are fixed when the task is constructed.
 */
package com.galnono.android.galnono;

class GalnoNoMainUI$MainUiCallback$ShowMainViewTask implements Runnable {
    final GalnoNoMainUI$MainUiCallback this$1;
    final boolean val$hideSearch;
    final boolean val$openFv;

    GalnoNoMainUI$MainUiCallback$ShowMainViewTask(GalnoNoMainUI$MainUiCallback this$1, boolean hideSearch, boolean openFv) {
        this.this$1 = this$1;
        this.val$hideSearch = hideSearch;
        this.val$openFv = openFv;
    }

    @Override
    public void run() {
        // The first argument is always false and the last is always null. Only the two captured
        // flags vary between instances.
        FVMainUIService.getInstance().performSwitchToMain(false, this.val$hideSearch, this.val$openFv, null);
    }
}
