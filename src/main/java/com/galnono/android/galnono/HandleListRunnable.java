package com.galnono.android.galnono;

import java.util.List;

class HandleListRunnable implements Runnable {

	final List items;
	final MainUiStub mainUi;

	HandleListRunnable(MainUiStub mainUiStub, List list) {
		this.mainUi = mainUiStub;
		this.items = list;
	}

	@Override
	public void run() {
		// Does nothing without a search panel; a showing panel is updated in place, else it may
		// take the list.
		if (FVMainUIService.getSearchPanel(this.mainUi.service) != null) {
			if (FVMainUIService.getSearchPanel(this.mainUi.service).isShowing()) {
				this.mainUi.service.updateList(this.items);
			} else if (!FVMainUIService.getSearchPanel(this.mainUi.service).handleList(this.items)) {
				this.mainUi.service.showList(this.items, null, null, true);
			}
		}
	}
}
