/*
 * Runnable that asks the stub to add a shortcut for the url, passing null as the first two
 * arguments and the enabled flag through.
 */
package com.galnono.android.galnono;

class LoadUrlRunnable implements Runnable {

	final String url;
	final boolean enabled;
	final MainUiStub mainUi;

	LoadUrlRunnable(MainUiStub mainUiStub, String url, boolean enabled) {
		this.mainUi = mainUiStub;
		this.url = url;
		this.enabled = enabled;
	}

	@Override
	public void run() {
		// Failures are swallowed, so a shortcut that cannot be added leaves no trace.
		try {
			this.mainUi.addShortcut(null, null, this.url, this.enabled);
		} catch (Exception e) {
		}
	}
}
