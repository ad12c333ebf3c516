package com.galnono.android.widget;

import android.view.View;

import com.galnono.android.dialog.EditTextDialog;

/**
 * OK-button handler for a JavaScript prompt dialog. It sets the shared flag, reads the entered
 * text, dismisses the dialog and confirms the JsPromptResult with that text.
 */
class PromptOkClick implements android.view.View.OnClickListener {
	final ChromeClient chromeClient;
	final boolean[] confirmed;
	final EditTextDialog dialog;
	final android.webkit.JsPromptResult result;
	PromptOkClick(ChromeClient chromeClient, boolean[] confirmed, EditTextDialog dialog, android.webkit.JsPromptResult result) {
		this.chromeClient = chromeClient;
		this.confirmed = confirmed;
		this.dialog = dialog;
		this.result = result;
	}

	@Override
	public void onClick(View view) {
		confirmed[0] = true;
		// The text is read before dismiss() tears the dialog down.
		String text = dialog.getText();
		dialog.dismiss();
		result.confirm(text);	
	}
}
