package com.galnono.android.galnono;

/**
 * Runs two seconds after a successful restore and passes true to setMainUiLocked.
 */
class RestoreReenableRunnable implements Runnable {
    final RestoreStatusListener this$2;

    RestoreReenableRunnable(RestoreStatusListener restoreStatusListener) {
        this.this$2 = restoreStatusListener;
    }

    @Override
    public void run() {
        FVMainUIService.getInstance().shutdown(true);
    }
}
