/*
 * Runnable that switches the main service to icon mode, passing false for both flags, when global
 * icons are disabled and the app has started.
 */
package com.galnono.android.galnono;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

class GlobalIconRunnable implements Runnable {

	final MainUiStub mainUi;

	GlobalIconRunnable(MainUiStub mainUiStub) {
		this.mainUi = mainUiStub;
	}

	@Override
	public void run() {
		// The setting defaults to false, so nothing happens until it has been stored as true.
		if (AppSettings2.getInstance().getBoolean("global_icon_disabled", false) && FooApp.started) {
			this.mainUi.mainService.switchToIconMode(false, false);
		}
	}
}
