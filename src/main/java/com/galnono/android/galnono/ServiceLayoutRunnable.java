package com.galnono.android.galnono;

/**
 * Switches the main UI service between icon and window with the flags given.
 */
class ServiceLayoutRunnable implements Runnable {
    final MainUiCallback owner;
    final boolean val$animate;
    final boolean val$force;
    final boolean val$iconVisible;

    ServiceLayoutRunnable(MainUiCallback mainUiCallback, boolean iconVisible, boolean animate, boolean force) {
        this.owner = mainUiCallback;
        this.val$iconVisible = iconVisible;
        this.val$animate = animate;
        this.val$force = force;
    }

    @Override
    public void run() {
        // The arguments keep the order iconVisible, animate, force from the constructor.
        FVMainUIService.getInstance().performSwitchToIcon(this.val$iconVisible, this.val$animate, this.val$force);
    }
}
