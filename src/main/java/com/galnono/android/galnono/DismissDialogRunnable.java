/*
 * Runnable that dismisses the topmost float window held by the app's float window manager.
 */
package com.galnono.android.galnono;

import app.model.FloatWindow;

import com.galnono.android.FooApp;

class DismissDialogRunnable implements Runnable {

	final MainUiStub mainUi;

	DismissDialogRunnable(MainUiStub mainUiStub) {
		this.mainUi = mainUiStub;
	}

	@Override
	public void run() {
		FloatWindow window = FooApp.floatWindowManager.getTopWindow();
		// With no float window open there is nothing to dismiss, so the run does nothing.
		if (window != null) {
			window.dismiss();
		}
	}
}
