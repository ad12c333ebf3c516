package com.galnono.android.galnono.fvprocess;

import app.overlay.WindowOverlayView;

/**
 * Bound to one GalnoNoService. run only reads its actionManager field into a local.
 */
class ActionManagerRunnable implements Runnable {
    final GalnoNoService galnoNoService;

    ActionManagerRunnable(GalnoNoService galnoNoService) {
        this.galnoNoService = galnoNoService;
    }

    @Override
    public void run() {
        WindowOverlayView actionManager = this.galnoNoService.actionManager;
    }
}
