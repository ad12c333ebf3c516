package com.galnono.android.galnono;

class RefreshFlagRunnable implements Runnable {

	final boolean enabled;
	final MainUiStub mainUi;

	RefreshFlagRunnable(MainUiStub mainUiStub, boolean z) {
		this.mainUi = mainUiStub;
		this.enabled = z;
	}

	@Override
	public void run() {
		// Like RefreshRunnable, but the second argument comes from the stored flag.
		this.mainUi.mainService.switchToMain(false, this.enabled, null);
	}
}
