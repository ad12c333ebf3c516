/*
 * Runnable that passes its parameter map to the main view as event 5.
 */
package com.galnono.android.galnono;

import app.util2.TypedMap;

class NotifyMessageRunnable implements Runnable {

	final TypedMap params;
	final MainUiStub mainUi;

	NotifyMessageRunnable(MainUiStub mainUiStub, TypedMap typedMap) {
		this.mainUi = mainUiStub;
		this.params = typedMap;
	}

	@Override
	public void run() {
		GalnoNoMainUI foovMainUI = this.mainUi.mainService.mainView;
		// The main view can be absent, in which case the event is dropped.
		if (foovMainUI != null) {
			foovMainUI.onEvent(5, this.params);

		}
	}
}
