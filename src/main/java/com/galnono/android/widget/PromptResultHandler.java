package com.galnono.android.widget;

/**
 * Answers a JavaScript prompt from a text callback: text that AndroidUtils.isBlank reports as
 * blank cancels the prompt, and any other text confirms it.
 */
class PromptResultHandler implements callback.DataCallback {
	final ChromeClient chromeClient;
	final android.webkit.JsPromptResult result;
	PromptResultHandler(ChromeClient chromeClient, android.webkit.JsPromptResult result) {
		this.chromeClient = chromeClient;
		this.result = result;
	}

	@Override
	public void onData(Object key, Object value) {
		String text = (String)value;
		if (app.util2.AndroidUtils.isBlank(text)) result.cancel();
		else result.confirm(text);
	}
}
