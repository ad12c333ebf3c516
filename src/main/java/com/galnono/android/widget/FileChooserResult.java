/*
 * Delivers the file picked in the chooser activity to whichever WebView file callback is pending.
 * fileCallback takes a single Uri, while fileCallbackLegacy takes an array. Both callbacks are
 * then cleared, loading is turned on, and the activity's task is moved to the back.
 */
package com.galnono.android.widget;

import com.galnono.android.FVWebviewActivity;

class FileChooserResult implements com.galnono.android.ShadowActivity.ActivityResultListener {
	final ChromeClient chromeClient;
	FileChooserResult(ChromeClient chromeClient) {
		this.chromeClient = chromeClient;
	}

	@Override
	public void onResult(int requestCode, int resultCode, android.content.Intent data) {
		// Only request code 11 is handled, and only while one of the two file callbacks is still
		// waiting.
		if (requestCode == 11 && (chromeClient.webWidget.fileCallbackLegacy != null || chromeClient.webWidget.fileCallback != null)) {
			if (FVWebviewActivity.getInstance() != null)
				FVWebviewActivity.getInstance().setResultCallback(null);
			// A null intent or an intent without data gives null, which reports the choice as
			// cancelled.
			android.net.Uri result = data != null && data.getData() != null ? data.getData() : null;
			if (chromeClient.webWidget.fileCallback != null)
				chromeClient.webWidget.fileCallback.onReceiveValue(result);
			else if (chromeClient.webWidget.fileCallbackLegacy != null) {
				// The array stays null when nothing was picked; otherwise it holds one element.
				android.net.Uri[] arr = null;
				if (result != null) {
					arr = new android.net.Uri[1];
					arr[0] = result;
				}
				chromeClient.webWidget.fileCallbackLegacy.onReceiveValue(arr);
			}
			// Both callbacks are cleared so that a later result cannot call them a second time.
			chromeClient.webWidget.fileCallback = null;
			chromeClient.webWidget.fileCallbackLegacy = null;
			com.galnono.android.FooApp.WebWidgetHelper.setLoading(true);
			try {
				// Any exception is swallowed, including the one thrown when getInstance() returns
				// null here.
				FVWebviewActivity.getInstance().moveTaskToBack(true);
			} catch (Exception e) {
			}
		}
	}
}
