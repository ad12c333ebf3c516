/*
 * Runnable that asks the stub's main service to show the stored shortcut group when run.
 */
package com.galnono.android.galnono;

import app.config.ShortcutGroupCache.Group;

class ApplyItemRunnable implements Runnable {

	final Group group;
	final MainUiStub mainUi;

	ApplyItemRunnable(MainUiStub mainUiStub, Group group) {
		this.mainUi = mainUiStub;
		this.group = group;
	}

	@Override
	public void run() {
		this.mainUi.mainService.showShortcutGroup(this.group);

	}
}
