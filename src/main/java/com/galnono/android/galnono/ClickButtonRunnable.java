/*
 * Runnable that simulates a click on the title action of the shortcut group panel.
 */
package com.galnono.android.galnono;

class ClickButtonRunnable implements Runnable {

	final MainUiStub mainUi;

	ClickButtonRunnable(MainUiStub mainUiStub) {
		this.mainUi = mainUiStub;
	}

	@Override
	public void run() {
		// Any exception, such as a missing panel, is swallowed, so the click is silently skipped.
		try {
			this.mainUi.mainService.shortcutGroupPanel.titleAction.callOnClick();
		} catch (Exception e) {
		}
	}
}
