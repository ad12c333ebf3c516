/*
 * Runnable that starts converting the video at url into a GIF: it closes any conversion dialog
 * that is showing, stores a new VideoToGifTask in the main service's dragHelper, makes it
 * non-cancelable, attaches a GifTaskListener and shows it.
 */
package com.galnono.android.galnono;

import android.widget.Toast;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.FooUiCreator;
import com.galnono.android.FooApp;

import app.util2.FileLogger;
import app.util2.ToastUtils;

class StartGifConversionRunnable implements Runnable {

	final String url;
	final MainUiStub mainUi;

	StartGifConversionRunnable(MainUiStub mainUiStub, String url) {
		this.mainUi = mainUiStub;
		this.url = url;
	}

	@Override
	public void run() {
		// Only one conversion dialog is kept, so a showing one is dismissed before the field is
		// replaced.
		if (this.mainUi.mainService.dragHelper != null && this.mainUi.mainService.dragHelper.isShowing()) {
			this.mainUi.mainService.dragHelper.dismiss();
		}
		try {
			// Passing this lets the task and its listener reach the url of this run.
			this.mainUi.mainService.dragHelper = new VideoToGifTask(this, this.url, (FooUiCreator) FooApp.uiCreator);
			this.mainUi.mainService.dragHelper.setCancelable(false);
			this.mainUi.mainService.dragHelper.setStatusListener(new GifTaskListener(this));
			this.mainUi.mainService.dragHelper.show();
		} catch (Exception e) {
			ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
			FileLogger.logException(e);
			e.printStackTrace();
		}
	}
}
