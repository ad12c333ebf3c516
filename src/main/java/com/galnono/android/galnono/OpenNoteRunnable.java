/*
 * Runnable that either closes or opens: if a bottom float window exists it is dismissed, otherwise
 * the note plugin is opened in a new float window.
 */
package com.galnono.android.galnono;

import app.model.FloatWindow;
import app.util2.TypedMap;

import com.galnono.android.FooApp;

class OpenNoteRunnable implements Runnable {

	final MainUiStub mainUi;

	OpenNoteRunnable(MainUiStub mainUiStub) {
		this.mainUi = mainUiStub;
	}

	@Override
	public void run() {
		FloatWindow noteWindow = FooApp.floatWindowManager.getBottomWindow();

		if (noteWindow != null) {
			noteWindow.dismiss();
			// Returning here keeps a single run from both dismissing a window and opening the
			// note.
			return;
		}
		TypedMap typedMap = new TypedMap();
		typedMap.putValue("open_in_new_float_window", Boolean.valueOf(true));
		GalnoNoMainUI.getInstance().openPlugin("note", typedMap);
	}
}
