/*
 * Posted work that, when run, asks the owning UI's content manager to close the window of the
 * given view at the stored index.
 */
package com.galnono.android.galnono;

import android.view.View;

class ViewPositionRunnable implements Runnable {
    final MainUiCallback mainUiCallback;
    final int index;
    final View view;

    ViewPositionRunnable(MainUiCallback mainUiCallback, View view, int index) {
        this.mainUiCallback = mainUiCallback;
        this.view = view;
        this.index = index;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.mainUiCallback.owner.contentManager.closeWindowOf(this.view, this.index);
    }
}
