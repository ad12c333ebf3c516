/*
 * Runnable that calls switchToMain with false, true and a null parameter map.
 */
package com.galnono.android.galnono;

class RefreshRunnable implements Runnable {

	final MainUiStub mainUi;

	RefreshRunnable(MainUiStub mainUiStub) {
		this.mainUi = mainUiStub;
	}

	@Override
	public void run() {
		this.mainUi.mainService.switchToMain(false, true, null);
	}
}
