/*
 * Opens the main UI on the "web" plugin with a URL that the search manager's default engine builds
 * from the input.
 */
package com.galnono.android.galnono;

import app.search3.SearchManager;
import app.util2.TypedMap;

class OpenWebUrlTask implements Runnable {

    final MainUiStub stub;
    final String url;

    OpenWebUrlTask(MainUiStub stub, String url) {
        this.stub = stub;
        this.url = url;
    }

    @Override
    public void run() {
        TypedMap args = new TypedMap();
        String formattedUrl = SearchManager.getInstance().getDefaultEngine().buildUrl(url);
        args.putValue("url", formattedUrl);
        args.putValue("webCallback", null);
        // This is true exactly when the service is not ready at the moment the task runs.
        args.putValue("startByActivity", !stub.mainService.isReady()
);
        args.putValue("pluginKey", "web");

        stub.mainService.switchToMain(false, true, args);
    }
}
