/*
 * ImportResultCallback posts this through FooApp.mainHandler after every save result; it turns off
 * the import dialog's progress and closes the dialog.
 */
package com.galnono.android.modules.autotask;

class DismissProgressRunnable implements Runnable {
    final ImportResultCallback resultCallback;

    DismissProgressRunnable(ImportResultCallback importResultCallback) {
        resultCallback = importResultCallback;
    }

    @Override
    public void run() {
        resultCallback.workflowCallback.confirm.dialog.showProgress(false);
        resultCallback.workflowCallback.confirm.dialog.dismiss();
    }
}
