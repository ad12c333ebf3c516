/*
 * Runnable that opens a screen record result window for the file at url. It confirms any float
 * panel that is showing, hides the search panel when the stub reports locked, stores the url as
 * item data 102, builds a ScreenRecordResultWindow with the file path and the audio setting, then
 * hides the recorder camera and edit panel.
 */
package com.galnono.android.galnono;

import app.util2.AndroidVersion;
import android.os.Build;
import android.os.RemoteException;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.screencapture.ScreenRecordResultWindow;
import com.galnono.android.galnono.screencapture.ScreenRecoderCamera;
import com.galnono.android.galnono.screencapture.ScreenRecoderEditPanel;

import app.util2.PathUtils2;
import app.util2.TypedMap;

class StartScreenRecorderRunnable implements Runnable {

	final String url;
	final MainUiStub mainUi;

	StartScreenRecorderRunnable(MainUiStub mainUiStub, String url) {
		this.mainUi = mainUiStub;
		this.url = url;
	}

	@Override
	public void run() {
		if (this.mainUi.mainService.floatPanel != null && this.mainUi.mainService.floatPanel.isShown()) {
			// The old panel is confirmed before floatPanel is overwritten with the new window.
			this.mainUi.mainService.floatPanel.onConfirm(true);
		}
		// A failure while hiding the search panel is printed and does not stop the remaining
		// steps.
		try {
			if (this.mainUi.isLocked()) {
				FVMainUIService.hideSearchPanel(this.mainUi.mainService);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		TypedMap typedMap = new TypedMap();
		typedMap.putValue("url", this.url);
		FooApp.WebWidgetHelper.setItemData(102, typedMap);
		this.mainUi.mainService.floatPanel = new ScreenRecordResultWindow(FooApp.context);
		this.mainUi.mainService.floatPanel.setFilePath(this.url);
		this.mainUi.mainService.floatPanel.setAudioEnabled(AppSettings2.getInstance().isScreenRecordAudio());
		// notifyFileCreated runs only after the path and audio flag are set on the window.
		this.mainUi.mainService.floatPanel.notifyFileCreated();
		// The camera is hidden only on Lollipop and later; the edit panel is hidden on every
		// version.
		if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
			ScreenRecoderCamera.getInstance().hide();
		}
		ScreenRecoderEditPanel.getInstance().hide();
	}
}
