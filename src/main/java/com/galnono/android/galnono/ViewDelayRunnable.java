package com.galnono.android.galnono;

import android.view.View;

/**
 * Adds a view to the content manager later, when the handler runs it.
 */
class ViewDelayRunnable implements Runnable {
    final MainUiCallback this$0;
    final View val$view;

    ViewDelayRunnable(MainUiCallback mainUiCallback, View view) {
        this.this$0 = mainUiCallback;
        this.val$view = view;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.this$0.owner.contentManager.showView(this.val$view);
    }
}
