/*
 * Runnable that restores hidden float windows only when no dialog is shown and the manager reports
 * that all windows are idle.
 */
package com.galnono.android.galnono;

import com.galnono.android.FooApp;

class RestartCheckRunnable implements Runnable {

	final MainUiStub mainUi;

	RestartCheckRunnable(MainUiStub mainUiStub) {
		this.mainUi = mainUiStub;
	}

	@Override
	public void run() {
		if (!FooApp.floatWindowManager.hasDialogShown() && FooApp.floatWindowManager.isAllIdle()) {
			FooApp.floatWindowManager.restoreHidden();
		}
	}
}
