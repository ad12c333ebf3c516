package com.galnono.android.galnono;

import android.view.View;

/**
 * Inserts a view into the content manager at a fixed index when run.
 */
class ViewPositionRunnable implements Runnable {
    final MainUiCallback this$0;
    final int val$index;
    final View val$view;

    ViewPositionRunnable(MainUiCallback mainUiCallback, View view, int index) {
        this.this$0 = mainUiCallback;
        this.val$view = view;
        this.val$index = index;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.this$0.owner.contentManager.closeWindowOf(this.val$view, this.val$index);
    }
}
