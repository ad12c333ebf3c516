/*
 * Shows a search result in the main view, with the flag true, when the main service is ready.
 * Otherwise it asks the service to switch to main with action 3 and a ShowGalnoNoRunnable. That
 * runnable later shows the result with the flag false.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import app.util2.TypedMap;

class ShowSearchRunnable implements Runnable {
    final SearchResultCallback callback;
    final String result;

    ShowSearchRunnable(SearchResultCallback callback, String result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        if (this.callback.dialog.mainService.isReady()) {
            this.callback.dialog.mainService.getMainView().translate(this.result, true, this.callback.query);
            return;
        }
        // Show the main UI first, then the result once it is up
        TypedMap typedMap = new TypedMap();
        typedMap.put("action", Integer.valueOf(3));
        typedMap.put("actionRunnable", new ShowGalnoNoRunnable(this));
        this.callback.dialog.mainService.switchToMain(false, true, typedMap);
    }
}
