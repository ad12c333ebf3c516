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
	public void onData(Object obj, Object obj2) {
		try {
			// obj2 must be an array holding two lists first; any other shape throws and the result
			// is dropped.
			Object[] objArr = (Object[]) obj2;
			this.mainUi.mainService.getRemoteService().updateItems((List) obj, (List) objArr[0], (List) objArr[1], this.enabled,
					this.requestCode);
		} catch (Exception e) {
		}
	}
}
