/*
 * Runnable that routes a result list to the search panel: a showing panel is updated in place, a
 * hidden one is shown again unless it already holds the same result.
 */
package com.galnono.android.galnono;

import java.util.List;

class HandleListRunnable implements Runnable {

	final List items;
	final MainUiStub mainUi;

	HandleListRunnable(MainUiStub mainUiStub, List items) {
		this.mainUi = mainUiStub;
		this.items = items;
	}

	@Override
	public void run() {
		// With no search panel created yet, the list is dropped.
		if (this.mainUi.mainService.searchPanel != null) {
			if (this.mainUi.mainService.searchPanel.isShown()) {
				this.mainUi.mainService.updateSearchPanel(this.items);
			} else if (!this.mainUi.mainService.searchPanel.isSameResult(this.items)) {
				this.mainUi.mainService.showSearchPanel(this.items, null, null, true);

			}
		}
	}
}
