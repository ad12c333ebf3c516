/*
 * Data callback that turns a list of Rect into RectText entries and reports them to the remote
 * service's onWindowList with the stored request code.
 */
package com.galnono.android.galnono;

import android.graphics.Rect;

import com.galnono.android.RectText;

import callback.DataCallback;

import java.util.ArrayList;
import java.util.List;

class RectListCallback implements DataCallback {

	final int requestCode;
	final MainUiStub mainUi;

	RectListCallback(MainUiStub mainUiStub, int requestCode) {
		this.mainUi = mainUiStub;
		this.requestCode = requestCode;
	}

	@Override
	public void onData(Object key, Object data) {
		// Any failure, such as data that is not a List or holds a null element, drops the report
		// silently.
		try {
			List arrayList;
			List list = (List) data;
			// A null or empty list is reported as null rather than as an empty list.
			if (list == null || list.size() == 0) {
				arrayList = null;
			} else {
				arrayList = new ArrayList(list.size());
				for (Rect rect : (List<Rect>)list) {
					// Each entry keeps the rect's four edges with null text, -1 as the long value
					// and true as the flag.
					arrayList.add(new RectText(rect.left, rect.top, rect.right, rect.bottom, null, -1L, true));
				}
			}
			this.mainUi.mainService.getRemoteService().onWindowList(arrayList, this.requestCode);
		} catch (Exception e) {
		}
	}
}
