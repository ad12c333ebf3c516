/*
 * Runnable that builds a bookmark item from the stored title, url and type and passes it to
 * FileActions.openDbItemWith when run.
 */
package com.galnono.android.galnono;

import com.galnono.android.LocalSocketService;

import app.backup.FileActions;
import app.item.BookmarkItem;

class AddTaskRunnable implements Runnable {

	final String title;
	final String url;
	final String type;
	final MainUiStub mainUi;

	AddTaskRunnable(MainUiStub mainUiStub, String title, String url, String type) {
		this.mainUi = mainUiStub;
		this.title = title;
		this.url = url;
		this.type = type;
	}

	@Override
	public void run() {
		// The last argument is true only while the local socket service instance is not ready, and
		// that state is read when run executes, not when the runnable is built.
		FileActions.openDbItemWith(new BookmarkItem(this.title, this.url, this.type), false,
				!LocalSocketService.isInstanceReady());
	}
}
