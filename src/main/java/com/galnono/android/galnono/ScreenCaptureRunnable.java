package com.galnono.android.galnono;

import com.galnono.android.FooApp;

import app.util2.AndroidUtils;
import app.util2.AppCache.AppItem;

class ScreenCaptureRunnable implements Runnable {

	final AppItem appItem;
	final String path;
	final boolean enabled;
	final MainUiStub mainUi;

	ScreenCaptureRunnable(MainUiStub mainUiStub, AppItem appItem, String path, boolean enabled) {
		this.mainUi = mainUiStub;
		this.appItem = appItem;
		this.path = path;
		this.enabled = enabled;
	}

	@Override
	public void run() {
		// System dialogs are closed first, only off the lock screen and on a ROM that needs it.
		if (!FooApp.WebWidgetHelper.tryEnable(true) && FVMainUIService.shouldCloseSystemDialogs(this.mainUi.mainService)) {
			AndroidUtils.closeSystemDialogs();
		}
		this.mainUi.mainService.launchApp(this.appItem, this.path, this.enabled);
	}
}
