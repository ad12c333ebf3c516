/*
 * Runnable that sets the shortcut group panel's top margin from the current y of the main icon
 * position.
 */
package com.galnono.android.galnono;

class RefreshItemRunnable implements Runnable {

	final MainUiStub mainUi;

	RefreshItemRunnable(MainUiStub mainUiStub) {
		this.mainUi = mainUiStub;
	}

	@Override
	public void run() {
		this.mainUi.mainService.shortcutGroupPanel.updateTopMargin(this.mainUi.mainService.mainIconPosition.y);
	}
}
