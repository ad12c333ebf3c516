/*
 * Runnable that runs the main service's delayedTask, which is read at run time, not at
 * construction.
 */
package com.galnono.android.galnono;

class RunPendingRunnable implements Runnable {

	final MainUiStub mainUi;

	RunPendingRunnable(MainUiStub mainUiStub) {
		this.mainUi = mainUiStub;
	}

	@Override
	public void run() {
		this.mainUi.mainService.delayedTask.run();
	}
}
