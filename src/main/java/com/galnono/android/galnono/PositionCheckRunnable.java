/*
 * Checks whether the main window sits above the top of the screen and, if so, pushes it through a
 * relayout, then tells every registered status listener whether a start is pending. On API 21 and
 * below it clears FLAG_LAYOUT_IN_SCREEN, relays out, and posts ResetFlagRunnable to set the flag
 * again after 500 ms; newer versions show an invisible, transparent ChoiceDialog and post
 * DismissChoiceRunnable to close it after 50 ms.
 */
package com.galnono.android.galnono;

import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import app.util2.AndroidVersion;
import callback.StatusCallback;

import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.FooApp;

import app.model.FloatWindowManager;
import app.util2.PathUtils2;

import java.util.Iterator;

class PositionCheckRunnable implements Runnable {

	final MainUiStub mainUi;

	PositionCheckRunnable(MainUiStub mainUiStub) {
		this.mainUi = mainUiStub;
	}

	@Override
	public void run() {
		// The position check runs only when no start is pending; the listener loop below runs
		// either way.
		if (!this.mainUi.mainService.pendingStart) {
			// The check applies only while FLAG_LAYOUT_IN_SCREEN is set on the main window's
			// parameters.
			if ((this.mainUi.mainService.windowParams.flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) > 0) {
				// getLocationOnScreen fills x at index 0 and y at index 1; only y is tested.
				int[] location = new int[2];
				this.mainUi.mainService.mainWindow.getLocationOnScreen(location);
				// the main window was laid out above the top of the screen
				if (location[1] < 0) {
					// Up to API 21 the flag is cleared, laid out, then set again
					// 500 ms later.
					if (AndroidVersion.getSdkInt() <= Build.VERSION_CODES.LOLLIPOP) {
						this.mainUi.mainService.windowParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
						this.mainUi.mainService.mainWindow.updateWindowLayout(false);
						this.mainUi.mainService.mainHandler.postDelayed(new ResetFlagRunnable(this), 500);
					} else {
						// briefly show an invisible dialog to force a relayout
						ChoiceDialog choiceDialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(this.mainUi.mainService.mainView));
						choiceDialog.getDialogView().setVisibility(View.INVISIBLE);
						choiceDialog.forceTransparentBg(true);
						choiceDialog.show(null, false, false);
						this.mainUi.mainService.mainHandler.postDelayed(new DismissChoiceRunnable(this, choiceDialog), 50);
					}
				}
			}
		}
		// The loop holds the listeners lock so that other code locking the same object cannot
		// change it mid-iteration.
		synchronized (this.mainUi.mainService.listeners) {
			Iterator it = this.mainUi.mainService.listeners.iterator();
			while (it.hasNext()) {
				StatusCallback statusCallback = (StatusCallback) it.next();
				// pendingStart is read on each pass, so each listener gets onHide while a start is
				// pending and onShow otherwise, both with a null argument.
				if (this.mainUi.mainService.pendingStart) {
					statusCallback.onHide(null);
				} else {
					statusCallback.onShow(null);
				}
			}
		}
	}
}
