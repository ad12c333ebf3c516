/*
 * Deferred call that asks the FVMainUIService instance to switch to its icon state, using the
 * icon-visible, animate and force flags captured when this runnable was created.
 */
package com.galnono.android.galnono;

class ServiceLayoutRunnable implements Runnable {
    final MainUiCallback owner;
    final boolean animate;
    final boolean force;
    final boolean iconVisible;

    ServiceLayoutRunnable(MainUiCallback mainUiCallback, boolean iconVisible, boolean animate, boolean force) {
        this.owner = mainUiCallback;
        this.iconVisible = iconVisible;
        this.animate = animate;
        this.force = force;
    }

    @Override
    public void run() {
        FVMainUIService.getInstance().performSwitchToIcon(this.iconVisible, this.animate, this.force);
    }
}
