/*
 * Runs as the deferred step after the main UI switch, passing the stored result and query to the
 * main view's translate with the flag false.
 */
package com.galnono.android.galnono.ocr.ocrresult;

class ShowGalnoNoRunnable implements Runnable {
    final ShowSearchRunnable runnable;

    ShowGalnoNoRunnable(ShowSearchRunnable showSearchRunnable) {
        this.runnable = showSearchRunnable;
    }

    @Override
    public void run() {
        this.runnable.callback.dialog.mainService.getMainView().translate(this.runnable.result, false, this.runnable.callback.query);
    }
}
