package com.galnono.android.galnono;

import com.galnono.android.LocalSocketService;

import app.backup.FileActions;
import app.item.BookmarkItem;

class AddTaskRunnable implements Runnable {

	final String title;
	final String url;
	final String type;
	final MainUiStub mainUi;

	AddTaskRunnable(MainUiStub mainUiStub, String str, String str2, String str3) {
		this.mainUi = mainUiStub;
		this.title = str;
		this.url = str2;
		this.type = str3;
	}

	@Override
	public void run() {
		// Title, url and type go in as a bookmark item; the last flag is true while the local
		// socket service is not ready.
		FileActions.openDbItemWith(new BookmarkItem(this.title, this.url, this.type), false,
				!LocalSocketService.isInstanceReady());
	}
}
