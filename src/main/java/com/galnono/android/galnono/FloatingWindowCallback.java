/*
 * Data callback that schedules a terminal check two minutes out when its second value is true and
 * the main service is not keeping its context.
 */
package com.galnono.android.galnono;

import callback.DataCallback;

class FloatingWindowCallback implements DataCallback {

	final MainUiStub mainUi;

	FloatingWindowCallback(MainUiStub mainUiStub) {
		this.mainUi = mainUiStub;
	}

	@Override
	public void onData(Object obj, Object obj2) {
		// obj2 must be a non-null Boolean; null or another type throws here.
		if (((Boolean) obj2).booleanValue() && !this.mainUi.mainService.isKeepContext()) {
			// 120000 ms = 2 minutes
			this.mainUi.mainService.scheduleTerminalCheck(120000);

		}
	}
}
