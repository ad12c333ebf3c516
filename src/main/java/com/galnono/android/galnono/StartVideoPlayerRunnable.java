/*
 * Runnable that shows a GifResultDialog for the file at url. It dismisses any overlay panel that
 * is showing, stores the url as item data 102, hides the recorder camera on Lollipop and later and
 * the edit panel, then creates and shows the dialog in overlayPanel.
 */
package com.galnono.android.galnono;

import android.os.Build;
import android.widget.Toast;
import app.util2.AndroidVersion;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.screencapture.ScreenRecoderCamera;
import com.galnono.android.galnono.screencapture.ScreenRecoderEditPanel;
import com.galnono.android.galnono.ui.FooUiCreator;
import com.galnono.android.FooApp;

import app.gif.GifResultDialog;
import app.util2.PathUtils2;
import app.util2.FileLogger;
import app.util2.ToastUtils;
import app.util2.TypedMap;

class StartVideoPlayerRunnable implements Runnable {

	final String url;
	final MainUiStub mainUi;

	StartVideoPlayerRunnable(MainUiStub mainUiStub, String url) {
		this.mainUi = mainUiStub;
		this.url = url;
	}

	@Override
	public void run() {
		// The previous dialog is closed before overlayPanel is reassigned, so the old one does not
		// stay on screen.
		if (this.mainUi.mainService.overlayPanel != null && this.mainUi.mainService.overlayPanel.isShowing()) {
			this.mainUi.mainService.overlayPanel.dismiss3();
		}
		TypedMap typedMap = new TypedMap();
		typedMap.putValue("url", this.url);
		// The url is stored under the same item data key 102 that the screen recorder runnable
		// uses.
		FooApp.WebWidgetHelper.setItemData(102, typedMap);
		if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
			ScreenRecoderCamera.getInstance().hide();
		}
		ScreenRecoderEditPanel.getInstance().hide();
		try {
			this.mainUi.mainService.overlayPanel = new GifResultDialog(this.url, (FooUiCreator) FooApp.uiCreator);
			this.mainUi.mainService.overlayPanel.show();
		} catch (Exception e) {
			ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
			FileLogger.logException(e);
			e.printStackTrace();
		}
	}
}
