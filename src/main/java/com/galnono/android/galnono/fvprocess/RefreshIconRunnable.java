package com.galnono.android.galnono.fvprocess;

class RefreshIconRunnable implements Runnable {
    final GalnoNoService.ActionCallback this$1;

    RefreshIconRunnable(GalnoNoService.ActionCallback actionCallback) {
        this.this$1 = actionCallback;
    }

    @Override
    public void run() {
        // The float icon is redrawn only while input is blocked; otherwise this run does nothing.
        if (GalnoNoService.isInputShown(this.this$1.outerServiceInstance())) {
            GalnoNoService.runRefreshFloatIcon(this.this$1.outerServiceInstance());
        }
    }
}
