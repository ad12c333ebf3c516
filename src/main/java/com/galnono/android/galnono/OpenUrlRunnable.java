package com.galnono.android.galnono;

import app.backup.FileActions;

import app.util2.PathUtils2;
import app.util2.TypedMap;

class OpenUrlRunnable implements Runnable {

	final String url;
	final MainUiStub mainUi;

	OpenUrlRunnable(MainUiStub mainUiStub, String str) {
		this.mainUi = mainUiStub;
		this.url = str;
	}

	@Override
	public void run() {
		try {
			// A trailing slash opens the URL in the main UI; anything else is opened as a file.
			if (this.url.endsWith("/")) {
				String str;
				if (PathUtils2.isLocalPath(this.url)) {
					str = "file";
				} else {
					// plugin key is the scheme and host part, e.g. "scheme://host/"
					int indexOf = this.url.indexOf("://");
					str = this.url.substring(0, this.url.indexOf("/", indexOf + 3) + 1);
				}
				TypedMap typedMap = new TypedMap();
				// Flag set only while the main UI is hidden.
				if (!this.mainUi.mainService.isReady()) {
					typedMap.putValue("startByActivity", Boolean.valueOf(true));
				}
				typedMap.putValue("pluginKey", str);
				typedMap.putValue("url", this.url);
				this.mainUi.mainService.switchToMain(false, true, typedMap);
				return;
			}
			FileActions.openFile(this.url);
		} catch (Exception e) {
		}
	}
}
