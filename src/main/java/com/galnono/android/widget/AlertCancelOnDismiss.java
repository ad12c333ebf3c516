/*
 * Dismiss listener for an alert dialog: it cancels the pending JsResult only when no button
 * handler sharing the one-element flag has already answered it.
 */
package com.galnono.android.widget;

class AlertCancelOnDismiss implements callback.DismissListener2 {
	final ChromeClient chromeClient;
	final boolean[] confirmed;
	final android.webkit.JsResult result;
	AlertCancelOnDismiss(ChromeClient chromeClient, boolean[] confirmed, android.webkit.JsResult result) {
		this.chromeClient = chromeClient;
		this.confirmed = confirmed;
		this.result = result;
	}

	@Override
	public void onDismiss() {
		if (!confirmed[0])
			result.cancel();
	}
}
