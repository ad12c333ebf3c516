/*
 * Shows a search result in the main view. When the UI service is ready it calls translate at once;
 * otherwise it switches to the main UI and passes a ShowMainUiTask to run afterwards.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import app.util2.TypedMap;

class ShowSearchResultTask implements Runnable {
    final SearchCallback searchCallback;
    final String text;

    ShowSearchResultTask(SearchCallback searchCallback, String text) {
        this.searchCallback = searchCallback;
        this.text = text;
    }

    @Override
    public void run() {
        if (OcrResultPanel.getUiService(this.searchCallback.panel).isReady()) {
            OcrResultPanel.getUiService(this.searchCallback.panel).getMainView().translate(this.text, true, this.searchCallback.query);
            return;
        }
        // The map carries the action value and, under "actionRunnable", the task to run;
        // switchToMain receives it as its third argument.
        TypedMap typedMap = new TypedMap();
        typedMap.putValue("action", 3);
        typedMap.putValue("actionRunnable", new ShowMainUiTask(this));
        OcrResultPanel.getUiService(this.searchCallback.panel).switchToMain(false, true, typedMap);
    }
}
