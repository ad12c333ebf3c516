/*
 * Runnable that opens a url: one ending in a slash is handed to the main UI as a plugin browse
 * request with the url and a plugin key, any other is opened as a file.
 */
package com.galnono.android.galnono;

import app.backup.FileActions;

import app.util2.PathUtils2;
import app.util2.TypedMap;

class OpenUrlRunnable implements Runnable {

	final String url;
	final MainUiStub mainUi;

	OpenUrlRunnable(MainUiStub mainUiStub, String url) {
		this.mainUi = mainUiStub;
		this.url = url;
	}

	@Override
	public void run() {
		// Any exception, such as a malformed url, abandons the open silently.
		try {
			if (this.url.endsWith("/")) {
				String pluginKey;
				// Local paths always use the file plugin key.
				if (PathUtils2.isLocalPath(this.url)) {
					pluginKey = "file";
				} else {
					// plugin key is the scheme and host part, e.g. "scheme://host/"
					int indexOf = this.url.indexOf("://");
					pluginKey = this.url.substring(0, this.url.indexOf("/", indexOf + 3) + 1);
				}
				TypedMap typedMap = new TypedMap();
				// When the main service is not ready, the map also asks for a start through an
				// activity.
				if (!this.mainUi.mainService.isReady()) {
					typedMap.putValue("startByActivity", Boolean.valueOf(true));
				}
				typedMap.putValue("pluginKey", pluginKey);
				typedMap.putValue("url", this.url);
				this.mainUi.mainService.switchToMain(false, true, typedMap);
				return;
			}
			FileActions.openFile(this.url);
		} catch (Exception e) {
		}
	}
}
