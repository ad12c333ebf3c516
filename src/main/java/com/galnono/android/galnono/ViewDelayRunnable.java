/*
 * Posted work that, when run, shows the given view through the content manager of the UI owning
 * the MainUiCallback.
 */
package com.galnono.android.galnono;

import android.view.View;

class ViewDelayRunnable implements Runnable {
    final MainUiCallback mainUiCallback;
    final View view;

    ViewDelayRunnable(MainUiCallback mainUiCallback, View view) {
        this.mainUiCallback = mainUiCallback;
        this.view = view;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.mainUiCallback.owner.contentManager.showView(this.view);
    }
}
