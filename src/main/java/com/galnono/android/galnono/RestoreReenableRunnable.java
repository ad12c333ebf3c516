package com.galnono.android.galnono;

/**
 * Runs two seconds after a successful restore and passes true to setMainUiLocked.
 */
class RestoreReenableRunnable implements Runnable {
    final RestoreStatusListener restoreStatusListener;

    RestoreReenableRunnable(RestoreStatusListener restoreStatusListener) {
        this.restoreStatusListener = restoreStatusListener;
    }

    @Override
    public void run() {
        FVMainUIService.getInstance().shutdown(true);
    }
}
