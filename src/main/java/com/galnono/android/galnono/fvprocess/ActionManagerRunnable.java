package com.galnono.android.galnono.fvprocess;

import app.overlay.WindowOverlayView;

/**
 * Bound to one GalnoNoService. run only reads its actionManager field into a local.
 */
class ActionManagerRunnable implements Runnable {
    final GalnoNoService this$0;

    ActionManagerRunnable(GalnoNoService galnoNoService) {
        this.this$0 = galnoNoService;
    }

    @Override
    public void run() {
        WindowOverlayView actionManager = this.this$0.actionManager;
    }
}
