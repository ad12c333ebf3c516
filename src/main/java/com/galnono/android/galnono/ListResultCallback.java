package com.galnono.android.galnono;

import java.util.List;

import callback.DataCallback;

class ListResultCallback implements DataCallback {

	final boolean enabled;
	final int requestCode;
	final MainUiStub mainUi;

	ListResultCallback(MainUiStub mainUiStub, boolean enabled, int requestCode) {
		this.mainUi = mainUiStub;
		this.enabled = enabled;
		this.requestCode = requestCode;
	}

	@Override
	public void onData(Object items, Object data) {
		try {
			// data must be an array holding two lists first; any other shape throws and the result
			// is dropped.
			Object[] lists = (Object[]) data;
			this.mainUi.mainService.getRemoteService().updateItems((List) items, (List) lists[0], (List) lists[1], this.enabled,
					this.requestCode);
		} catch (Exception e) {
		}
	}
}
