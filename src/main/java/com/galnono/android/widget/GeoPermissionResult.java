/*
 * Finishes a geolocation grant once the runtime permission dialog returns. A grant is passed to
 * the WebView with the remembered choice. A denial blocks geolocation on the widget, answers false
 * without remembering it, and shows a long denied toast.
 */
package com.galnono.android.widget;

import android.widget.Toast;
import app.util2.ResourceUtil;

import app.util2.ToastUtils;


class GeoPermissionResult implements app.permission2.PermissionManager.ResultCallback2 {
	final GeoLocationPermission geoPermission;
	final boolean remember;
	GeoPermissionResult(GeoLocationPermission geoPermission, boolean remember) {
		this.geoPermission = geoPermission;
		this.remember = remember;
	}

	@Override
	public void onResult(boolean b) {
		if (b) {
			geoPermission.callback.invoke(geoPermission.origin, true, remember);
		} else {
			geoPermission.chromeClient.webWidget.blockGeolocation = true;
			// The denial is passed with remember set to false, whatever the checkbox said.
			geoPermission.callback.invoke(geoPermission.origin, false, false);
			ToastUtils.show(ResourceUtil.getString(app.util2.StringResources.permission_denied), Toast.LENGTH_LONG);
		}
	}
}
