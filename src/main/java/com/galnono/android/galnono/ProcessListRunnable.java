/*
 * Runnable that opens the search panel with a result list, passing the enabled flag, unless an
 * existing panel already holds the same result.
 */
package com.galnono.android.galnono;

import android.widget.Toast;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.List;

import app.util2.ToastUtils;

class ProcessListRunnable implements Runnable {

	final List items;
	final boolean enabled;
	final MainUiStub mainUi;

	ProcessListRunnable(MainUiStub mainUiStub, List items, boolean enabled) {
		this.mainUi = mainUiStub;
		this.items = items;
		this.enabled = enabled;
	}

	@Override
	public void run() {
		try {
			// A null panel short-circuits the check, so the first result always opens the panel.
			if (this.mainUi.mainService.searchPanel == null || !this.mainUi.mainService.searchPanel.isSameResult(this.items)) {
				this.mainUi.mainService.openSearchPanel(this.items, null, null, true, this.enabled);

			}
		} catch (Exception e) {
			// On failure the stack trace is printed and a long task-failed toast is shown.
			e.printStackTrace();
			ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
		}
	}
}
