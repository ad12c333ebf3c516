/*
 * Runnable that activates the system widget with the stored id through the shared SysWidgetManager
 * instance when run.
 */
package com.galnono.android.galnono;

import app.widget.SysWidgetManager;

class DismissNotificationRunnable implements Runnable {

	final int widgetId;
	final MainUiStub mainUi;

	DismissNotificationRunnable(MainUiStub mainUiStub, int widgetId) {
		this.mainUi = mainUiStub;
		this.widgetId = widgetId;
	}

	@Override
	public void run() {
		SysWidgetManager.getInstance().activate(this.widgetId);
	}
}
