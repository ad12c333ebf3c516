/*
 * Cancel-button handler for a JavaScript alert dialog. It sets the shared one-element flag, closes
 * the dialog and then cancels the pending JsResult, so a dismiss listener that reads the flag does
 * not answer the result again.
 */
package com.galnono.android.widget;

import android.view.View;

import com.galnono.android.dialog.MessageDialog;

class AlertCancelClick implements android.view.View.OnClickListener {
	final ChromeClient chromeClient;
	final boolean[] confirmed;
	final MessageDialog dialog;
	final android.webkit.JsResult result;
	AlertCancelClick(ChromeClient chromeClient, boolean[] confirmed, MessageDialog dialog, android.webkit.JsResult result) {
		this.chromeClient = chromeClient;
		this.confirmed = confirmed;
		this.dialog = dialog;
		this.result = result;
	}

	@Override
	public void onClick(View v) {
		// The flag is set before dismiss() so that any dismiss listener reading it already sees
		// that the result was answered.
		confirmed[0] = true;
		dialog.dismiss();
		result.cancel();
	}
}
