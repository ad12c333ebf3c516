/*
 * Posts a GroupRefreshRunnable to the main handler on every data callback, ignoring both
 * arguments, and hands that runnable itself along with the panel, padding, center and grid sizes
 * it holds.
 */
package com.galnono.android.galnono;

import com.galnono.android.FooApp;

import callback.DataCallback;

class GroupChangeListener implements DataCallback {

    final ShortcutGroupPanel panel;
    final int verticalPadding;
    final int centerY;
    final int maxRows;
    final int columns;
    GroupChangeListener(ShortcutGroupPanel panel, int vpadding, int centerY, int maxRows, int columns){
        this.panel = panel;
        this.verticalPadding = vpadding;
        this.centerY = centerY;
        this.maxRows = maxRows;
        this.columns = columns;
    }

    @Override
    public void onData(Object v1, Object v2) {
        // Posting moves the refresh onto the main thread, whichever thread delivered the callback.
        FooApp.mainHandler.post(new GroupRefreshRunnable(this));
    }

}
