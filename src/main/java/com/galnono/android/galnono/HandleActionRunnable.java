/*
 * Runnable that forwards an action code and its string parameter to the main service's
 * setPluginFeature when run, adding no checks of its own.
 */
package com.galnono.android.galnono;

class HandleActionRunnable implements Runnable {

	final int action;
	final String param;
	final MainUiStub mainUi;

	HandleActionRunnable(MainUiStub mainUiStub, int action, String param) {
		this.mainUi = mainUiStub;
		this.action = action;
		this.param = param;
	}

	@Override
	public void run() {
		this.mainUi.mainService.setPluginFeature(this.action, this.param);

	}
}
