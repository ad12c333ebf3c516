/*
 * Runnable that calls switchToMain with false, the stored flag and a null parameter map.
 */
package com.galnono.android.galnono;

class RefreshFlagRunnable implements Runnable {

	final boolean enabled;
	final MainUiStub mainUi;

	RefreshFlagRunnable(MainUiStub mainUiStub, boolean enabled) {
		this.mainUi = mainUiStub;
		this.enabled = enabled;
	}

	@Override
	public void run() {
		this.mainUi.mainService.switchToMain(false, this.enabled, null);
	}
}
