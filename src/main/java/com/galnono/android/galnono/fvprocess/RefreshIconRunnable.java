package com.galnono.android.galnono.fvprocess;

class RefreshIconRunnable implements Runnable {
    final GalnoNoService.ActionCallback actionCallback;

    RefreshIconRunnable(GalnoNoService.ActionCallback actionCallback) {
        this.actionCallback = actionCallback;
    }

    @Override
    public void run() {
        // The float icon is redrawn only while input is blocked; otherwise this run does nothing.
        if (GalnoNoService.isInputShown(this.actionCallback.outerServiceInstance())) {
            GalnoNoService.runRefreshFloatIcon(this.actionCallback.outerServiceInstance());
        }
    }
}
