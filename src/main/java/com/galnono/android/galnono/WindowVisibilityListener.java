/*
 * Visibility listener for the temporary float window from ShowFloatWndTask. It turns remote
 * auto-hide on when the window shows and off when it hides.
 */
package com.galnono.android.galnono;

import callback.StatusCallback;

class WindowVisibilityListener implements StatusCallback {

    final ShowFloatWndTask task;

    WindowVisibilityListener(ShowFloatWndTask task) {
        this.task = task;
    }

    @Override
    public void onShow(Object obj) {
        try {
            // Any failure here is ignored, including a null remote service, so showing the window
            // never fails because of this call.
            task.stub.mainService.getRemoteService().setAutoHide(true);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onHide(Object obj) {
        try {
            task.stub.mainService.getRemoteService().setAutoHide(false);
        } catch (Exception ignored) {
        }
    }
}
