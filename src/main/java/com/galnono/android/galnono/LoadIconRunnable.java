/*
 * Runnable that shares the stored text, with the suffix AndroidUtils appends, through the share
 * utility with a null subject.
 */
package com.galnono.android.galnono;

import app.util2.AndroidUtils;
import app.util2.ShareUtils;

class LoadIconRunnable implements Runnable {

	final String text;
	final MainUiStub mainUi;

	LoadIconRunnable(MainUiStub mainUiStub, String text) {
		this.mainUi = mainUiStub;
		this.text = text;
	}

	@Override
	public void run() {
		ShareUtils.shareTextWithSubject(AndroidUtils.appendSuffix(this.text), null);
	}
}
