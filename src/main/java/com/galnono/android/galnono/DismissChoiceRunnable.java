/*
 * Runnable that dismisses the stored choice dialog; PositionCheckRunnable posts it 50 ms after
 * showing an invisible dialog to force a relayout.
 */
package com.galnono.android.galnono;

import com.galnono.android.dialog.ChoiceDialog;

class DismissChoiceRunnable implements Runnable {

	final ChoiceDialog dialog;
	final PositionCheckRunnable parent;

	DismissChoiceRunnable(PositionCheckRunnable positionCheckRunnable, ChoiceDialog choiceDialog) {
		this.parent = positionCheckRunnable;
		this.dialog = choiceDialog;
	}

	@Override
	public void run() {
		this.dialog.dismiss();
	}
}
