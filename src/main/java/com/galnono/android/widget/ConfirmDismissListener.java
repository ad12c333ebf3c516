/*
 * Dismiss listener that confirms the JsResult when the shared clicked flag is still false, so
 * closing the dialog without a recorded click counts as confirmation.
 */
package com.galnono.android.widget;

class ConfirmDismissListener implements callback.DismissListener2 {
	final ChromeClient chromeClient;
	final boolean[] clicked;
	final android.webkit.JsResult result;
	ConfirmDismissListener(ChromeClient chromeClient, boolean[] clicked, android.webkit.JsResult result) {
		this.chromeClient = chromeClient;
		this.clicked = clicked;
		this.result = result;
	}

	@Override
	public void onDismiss() {
		if (!clicked[0]) {
			result.confirm();
		}
	}
}
