/*
 * Runnable that reloads the main service UI with all three flags false.
 */
package com.galnono.android.galnono;

class ReloadRunnable implements Runnable {

	final MainUiStub mainUi;

	ReloadRunnable(MainUiStub mainUiStub) {
		this.mainUi = mainUiStub;
	}

	@Override
	public void run() {
		this.mainUi.mainService.reloadUI(false, false, false);

	}
}
