/*
 * Runnable that PositionCheckRunnable posts 500 ms after it clears FLAG_LAYOUT_IN_SCREEN; it sets
 * the flag again and relays out the main window.
 */
package com.galnono.android.galnono;

import android.view.WindowManager;

class ResetFlagRunnable implements Runnable {

	final PositionCheckRunnable parent;

	ResetFlagRunnable(PositionCheckRunnable positionCheckRunnable) {
		this.parent = positionCheckRunnable;
	}

	@Override
	public void run() {
		// 256 is WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
		this.parent.mainUi.mainService.windowParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		this.parent.mainUi.mainService.mainWindow.updateWindowLayout(false);
	}
}
